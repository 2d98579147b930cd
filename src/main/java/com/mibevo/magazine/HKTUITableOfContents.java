/*
 * Side panel listing every page of the current group of articles, one section per article, and
 * moving the magazine to a page when its row is tapped. setCurrentGroupArticle rebuilds the
 * adapter's sections. The adapter renders headers with the article name and rows with a page
 * preview and the page ID.
 */
package com.mibevo.magazine;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mibevo.hktgeneral.HKTBitmap;
import com.mibevo.hktgeneral.HKTSectionedAdapter;
import com.mibevo.hktgeneral.HKTSectionedAdapterSection;
import com.mibevo.hktkiosco.HKTArticle;
import com.mibevo.hktkiosco.HKTGroupArticle;
import com.mibevo.hktkiosco.HKTPage;
import com.mibevo.hktkiosco.HKTUILayoutParams;
import com.khameleon.minjus.R;

public class HKTUITableOfContents extends HKTUIBarSide {
	private class TableOfContentsAdapter extends HKTSectionedAdapter<HKTPage> {
		public TableOfContentsAdapter(Context context) {
			super(context, R.layout.list_header, R.layout.list_row);
		}

		@Override
		protected View getViewHeader(HKTSectionedAdapterSection<HKTPage> section, ViewGroup parent, View view) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            // Stretches headers and rows to the panel width from HKTUIBarSide.
            params.width = mWidth;
            
            if (view instanceof TextView) {
	        	TextView textView = (TextView) view;
	        	textView.setText(section.getName());
            }
            
            return view;
		}

		@Override
		protected View getViewRow(HKTPage item, ViewGroup parent, View view) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = mWidth;
            
			ImageView  		imageView = view.findViewById(R.id.list_row_icon);
			TextView        textView = view.findViewById(R.id.list_row_text);
			
			// set image
			imageView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
			byte[]		data = item.getPagePreviewData();
			Bitmap		bmp = HKTBitmap.decodeSampledBitmapFromByteArray(data, 0, data.length, imageView.getMeasuredWidth(), imageView.getMeasuredHeight());
			imageView.setImageBitmap(bmp);

			// set contents
	        textView.setText(item.getPageID());
	        
            return view;
		}


	}
	
	private ListView					mListTableOfContents;
	private TableOfContentsAdapter		mAdapter;
	private HKTGroupArticle				mCurrentGroupArticle;
	
	public HKTUITableOfContents(Context context) {
		super(context);
		
		mTextTitle.setText(getResources().getString(R.string.kiosco_tableofcontents));
		
        mListTableOfContents = new ListView(context);
        HKTUILayoutParams		params;
        // The list fills the whole panel below the header.
        params = new HKTUILayoutParams(0, mHeaderHeight, mWidth, mHeight - mHeaderHeight);
        
        mAdapter = new TableOfContentsAdapter(context);
        mListTableOfContents.setAdapter(mAdapter);
        this.addView(mListTableOfContents, params);
        
        mListTableOfContents.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	Object  obj = mAdapter.getItem(position);
        		// Only page rows navigate; positions holding other items are ignored.
        		if (obj instanceof HKTPage) {
        			HKTPage 		page = (HKTPage)obj;
        			HKTUIMagazine		uiMagazine = getUIMagazine();
    	        	uiMagazine.gotoPage(page);
        		}
            }
        });
	}

	public void setCurrentGroupArticle(HKTGroupArticle groupArticle) {
		// Rebuilt only when a different group object arrives; passing the same one keeps the
		// current list. Sections follow article order, and rows follow each article's page order.
		if (mCurrentGroupArticle != groupArticle) {
			mCurrentGroupArticle = groupArticle;
			
			mAdapter.clearSections();
			for (HKTArticle article: mCurrentGroupArticle.getArticles()) {
				HKTSectionedAdapterSection<HKTPage> sec = mAdapter.addSection(article.getName());
				for (HKTPage page: article.getPages()) {
					sec.addItem(page);
				}
			}
			
			mAdapter.notifyDataSetChanged();
		}
	}
}
