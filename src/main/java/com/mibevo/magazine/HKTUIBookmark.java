/*
 * Side panel for managing bookmarks. The top shows a preview of the current page next to a button
 * that adds or removes that page from the magazine's bookmarks. Below is a sectioned list of all
 * bookmarked pages; tapping one navigates to it through the enclosing HKTUIMagazine.
 * setCurrentPage must be called to choose the page the button acts on. After each button click the
 * preview, the button and the list are all refreshed from the magazine's bookmark list.
 */
package com.mibevo.magazine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mibevo.hktgeneral.HKTBitmap;
import com.mibevo.hktgeneral.HKTSectionedAdapter;
import com.mibevo.hktgeneral.HKTSectionedAdapterSection;
import com.mibevo.hktkiosco.HKTMagazine;
import com.mibevo.hktkiosco.HKTPage;
import com.mibevo.hktkiosco.HKTUILayoutParams;
import com.khameleon.minjus.R;

import java.util.ArrayList;

public class HKTUIBookmark extends HKTUIBarSide {
    private final int mPageSize;
    private final int mPageSeparation; 
    private HKTPage mCurrentPage;

    private ImageView mImageCurrent;
    private Button mButtonBookmark;
    private ListView mListBookmark;
    private BookmarkAdapter mAdapter;
    
	public HKTUIBookmark(Context context) {
		super(context);
		
        // The preview square is 40% of the panel width, and the margin is 10% of that. Example:
        // width 500 gives a 200-pixel preview and a 20-pixel margin.
        mPageSize = (int)(mWidth * .4f);
        mPageSeparation = (int)(mPageSize * .1f);
        mCurrentPage = null;
    	
		mTextTitle.setText(R.string.kiosco_bookmarks);
		
        mImageCurrent = new ImageView(getContext());
		mImageCurrent.setPadding(0, 0, 0, 0);
        mImageCurrent.setBackgroundColor(Color.TRANSPARENT);
        mImageCurrent.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		
    	HKTUILayoutParams imageCurrentParams = new HKTUILayoutParams(mPageSeparation, mHeaderHeight + mPageSeparation, mPageSize, mPageSize);
        addView(mImageCurrent, imageCurrentParams);

        // Only the bounds of the green button image are decoded, so its width and height are known
        // without loading its pixels. They give the aspect ratio used to size the button.
        BitmapFactory.Options dimensions = new BitmapFactory.Options();
        dimensions.inJustDecodeBounds = true;  
        BitmapFactory.decodeResource(getResources(), R.drawable.button_green, dimensions);  
        int buttonBitmapWidth = dimensions.outWidth;  
        int buttonBitmapHeight = dimensions.outHeight;  
        
        mButtonBookmark = new Button(getContext());
        mButtonBookmark.setText(R.string.kiosco_add);
		mButtonBookmark.setTextColor(Color.WHITE);
        mButtonBookmark.setBackgroundResource(R.drawable.button_green);
        
        // The button fills the width left beside the preview after three margins. Example: 500 -
        // 200 - 60 = 240. Its height keeps the image's ratio, so a 300x100 image gives 240*100/300
        // = 80.
        int buttonWidth  = mWidth - mPageSize - mPageSeparation * 3;
        int buttonHeight = (int)(((float)(buttonWidth * buttonBitmapHeight)) / buttonBitmapWidth);
        mButtonBookmark.setWidth(buttonWidth);
        mButtonBookmark.setHeight(buttonHeight);

    	// Placed one margin right of the preview (x = 200 + 40 = 240 in the example) and centred
    	// vertically against it: top = header + 20 + (200 - 80)/2.
    	HKTUILayoutParams buttonParams = new HKTUILayoutParams(mPageSize + 2 * mPageSeparation, mHeaderHeight + mPageSeparation + (mPageSize - buttonHeight) / 2, buttonWidth, buttonHeight);
        addView(mButtonBookmark, buttonParams);
        mButtonBookmark.setOnClickListener(new View.OnClickListener() {  
			public void onClick(View v) {
				HKTMagazine magazine = HKTMagazine.currentMagazine();
				ArrayList<HKTPage> data = magazine.getBookmarks();
				// Membership is tested against the magazine's current bookmark list, so the button
				// toggles that page's state.
				if (data.contains(mCurrentPage)) 
					// Si el bookmark estaba incluido, lo eliminamos
					magazine.removeBookmark(getContext(), mCurrentPage);
				else
					// Si no estaba el bookmark, lo incluimos
					magazine.addBookmark(getContext(), mCurrentPage);
				// Re-running setCurrentPage on the same page refreshes the button's label and
				// colour to match the new state, and the adapter is told the list changed so the
				// rows are redrawn.
				setCurrentPage(mCurrentPage);
		        mAdapter.notifyDataSetChanged();
			}
		});
        
        mListBookmark = new ListView(getContext());
    	// The list starts below the preview row and its two margins, and takes the rest of the
    	// panel height.
    	HKTUILayoutParams listParams = new HKTUILayoutParams(0, mHeaderHeight + mPageSeparation * 2 + mPageSize, mWidth, mHeight - (mHeaderHeight + mPageSeparation * 2 + mPageSize));
    	mAdapter = new BookmarkAdapter(getContext());
    	mListBookmark.setAdapter(mAdapter);
        addView(mListBookmark, listParams);
        mListBookmark.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    		Object obj = mAdapter.getItem(position);
	    		// Positions can also be section headers. Only HKTPage items trigger navigation.
	    		if (obj instanceof HKTPage) {
	    			HKTPage page = (HKTPage)obj;
	    			HKTUIMagazine uiMagazine = getUIMagazine();
	    			uiMagazine.gotoPage(page);
	    		}
        	}
        });
	}
	
    /**
     * The page must be non-null and have preview data, since both are dereferenced. The preview is
     * decoded sampled to the preview square, and the button shows Remove in red when the page is
     * already bookmarked or Add in green otherwise.
     */
    public void setCurrentPage(HKTPage page) {
    	mCurrentPage = page;
		byte[] dataBmp = mCurrentPage.getPagePreviewData();
		Bitmap bmp = HKTBitmap.decodeSampledBitmapFromByteArray(dataBmp, 0, dataBmp.length, mPageSize, mPageSize);
		mImageCurrent.setImageBitmap(bmp);

		HKTMagazine magazine = HKTMagazine.currentMagazine();
		ArrayList<HKTPage> data = magazine.getBookmarks();
		if (data.contains(mCurrentPage)) {
			mButtonBookmark.setText(R.string.kiosco_remove);
	        mButtonBookmark.setBackgroundResource(R.drawable.button_red);
		}
		else {
			mButtonBookmark.setText(R.string.kiosco_add);
	        mButtonBookmark.setBackgroundResource(R.drawable.button_green);
		}
    }
    
    /**
     * One section, titled with the pages string, whose items come from the magazine's bookmark
     * list. It uses list_header views for the header and list_row views for entries.
     */
    private class BookmarkAdapter extends HKTSectionedAdapter<HKTPage> {
    	
    	public BookmarkAdapter(Context context) {
    		super(context, R.layout.list_header, R.layout.list_row);
    		
    		HKTSectionedAdapterSection<HKTPage> mainSection = addSection(getResources().getString(R.string.kiosco_pages));
    		mainSection.setList(HKTMagazine.currentMagazine().getBookmarks());
    	}
    	
		@Override
		protected View getViewHeader(HKTSectionedAdapterSection<HKTPage> section, ViewGroup parent, View convertView) {
			ViewGroup.LayoutParams params = convertView.getLayoutParams();
			// Header and row views are forced to the panel width before being returned.
			params.width = mWidth;
			
			if (convertView instanceof TextView) {
		    	TextView textView = (TextView)convertView;
		    	textView.setText(section.getName());
			}
			return convertView;
		}

		@Override
		protected View getViewRow(HKTPage item, ViewGroup parent, View convertView) {
			ViewGroup.LayoutParams params = convertView.getLayoutParams();
			params.width = mWidth;
			
			TextView textView = convertView.findViewById(R.id.list_row_text);
	    	ImageView imageView = convertView.findViewById(R.id.list_row_icon);
			byte[] data = item.getPagePreviewData();
			
			// The icon is measured with no constraints to learn its own size, so the page preview
			// can be decoded sampled to that size rather than at full resolution.
			imageView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			Bitmap bmp = HKTBitmap.decodeSampledBitmapFromByteArray(data, 0, data.length, imageView.getMeasuredWidth(), imageView.getMeasuredHeight());
			imageView.setImageBitmap(bmp);
	    	
	    	// Page indexes start at zero but are shown starting at one, so index 0 is listed as
	    	// page 1.
	    	textView.setText(getResources().getString(R.string.kiosco_pageindex, item.getPageAbsoluteIndex() + 1));
			return convertView;
		}
    }
}
