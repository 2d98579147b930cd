/*
 * Side panel that finds every occurrence of a query in the page text of the current group of
 * articles, lists the hits grouped by article and jumps to a page when a hit is tapped. The
 * constructor places a search field and a result list below the header and sizes them from the
 * inherited HKTUIBarSide fields. The keyboard's search action runs searchForText, which fills
 * SearchAdapter sections with SearchAdapterItem entries, and setCurrentGroupArticle empties the
 * results when the group changes.
 */
package com.mibevo.magazine;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mibevo.hktgeneral.HKTBitmap;
import com.mibevo.hktgeneral.HKTSectionedAdapter;
import com.mibevo.hktgeneral.HKTSectionedAdapterSection;
import com.mibevo.hktkiosco.HKTArticle;
import com.mibevo.hktkiosco.HKTGroupArticle;
import com.mibevo.hktkiosco.HKTObject;
import com.mibevo.hktkiosco.HKTObjectPDFPage;
import com.mibevo.hktkiosco.HKTPage;
import com.mibevo.hktkiosco.HKTUILayoutParams;
import com.khameleon.minjus.R;

public class HKTUISearch extends HKTUIBarSide {
	/**
	 * One hit: the page it sits on and a lowercase snippet of text around it.
	 */
	private class SearchAdapterItem {
		private HKTPage		mPage;
		private String		mText;
		
		public SearchAdapterItem(HKTPage page, String text) {
			mPage = page;
			mText = text;
		}
		
		public HKTPage getPage() {
			return mPage;
		}
		
		public String getText() {
			return mText;
		}
	}
	
	private class SearchAdapter extends HKTSectionedAdapter<SearchAdapterItem> {
		public SearchAdapter(Context context) {
			super(context, R.layout.list_header, R.layout.list_row_search);
		}

		@Override
		protected View getViewHeader(HKTSectionedAdapterSection<SearchAdapterItem> section, ViewGroup parent, View view) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            // Headers and rows are stretched to the panel width whatever the inflated layout says.
            params.width = mWidth;
            
            if (view instanceof TextView) {
	        	TextView textView = (TextView) view;
	        	textView.setText(section.getName());
            }
            
            return view;
		}

		@Override
		protected View getViewRow(SearchAdapterItem item, ViewGroup parent, View view) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = mWidth;
            
			ImageView  		imageView = view.findViewById(R.id.list_row_icon);
			TextView        textViewTitle = view.findViewById(R.id.list_row_title);
			TextView        textViewDescription = view.findViewById(R.id.list_row_description);
			
			// set image
			imageView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
			byte[]		data = item.getPage().getPagePreviewData();
			Bitmap		bmp = HKTBitmap.decodeSampledBitmapFromByteArray(data, 0, data.length, imageView.getMeasuredWidth(), imageView.getMeasuredHeight());
			imageView.setImageBitmap(bmp);

			// set contents
	        textViewTitle.setText(getResources().getString(R.string.kiosco_pageindex, item.getPage().getPageAbsoluteIndex() + 1));
	        textViewDescription.setText(item.getText());
	        
            return view;
		}
	}
	
	private EditText						mEditTextSearch;
	private ListView						mListSearch;
	private SearchAdapter					mAdapter;
	private HKTGroupArticle					mCurrentGroupArticle;
	
	public HKTUISearch(Context context) {
		super(context);
		
		mTextTitle.setText(getResources().getString(R.string.kiosco_search));
		
		// Example: a 400 px wide panel gives a 20 px margin, a 360 px field, and a list starting
		// the field height plus 40 px below the header.
		int     margin = (int)(mWidth*0.05f);
		
		mEditTextSearch = new EditText(context);
		mEditTextSearch.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		int editTextWidth = mWidth - margin*2;
		int editTextHeight = mEditTextSearch.getMeasuredHeight();
		mEditTextSearch.setWidth(editTextWidth);
		mEditTextSearch.setHeight(editTextHeight);
		mEditTextSearch.setSingleLine();
		mEditTextSearch.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		mEditTextSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        boolean handled = false;
		        // Both Done and Search run the query and hide the keyboard; returning true
		        // consumes the action.
		        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH) {
		        	searchForText(mEditTextSearch.getText().toString());

		        	InputMethodManager  imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		        	imm.hideSoftInputFromWindow(mEditTextSearch.getWindowToken(), 0);
		        	
		            handled = true;
		        }
		        return handled;
		    }
		});
		HKTUILayoutParams       params;

		params = new HKTUILayoutParams(margin, mHeaderHeight + margin, mWidth - margin*2, editTextHeight);
		this.addView(mEditTextSearch, params);
		
        // Search results list
        mListSearch = new ListView(context);
        // The list takes all the height left below the field and its two margins.
        HKTUILayoutParams		listParams = new HKTUILayoutParams(0, mHeaderHeight + editTextHeight + margin*2, mWidth, mHeight - (mHeaderHeight + editTextHeight + margin*2));
        mAdapter = new SearchAdapter(context);
        mListSearch.setAdapter(mAdapter);
        this.addView(mListSearch, listParams);
        
        mListSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	Object  obj = mAdapter.getItem(position);
        		// Only positions holding a SearchAdapterItem navigate; any other item is ignored.
        		if (obj instanceof SearchAdapterItem) {
        			SearchAdapterItem   item = (SearchAdapterItem)obj;
        			HKTUIMagazine		uiMagazine = getUIMagazine();
    	        	uiMagazine.gotoPage(item.getPage());
        		}
            }
        });
	}

	/**
	 * A different group discards old results without searching again; the same group keeps them.
	 */
	public void setCurrentGroupArticle(HKTGroupArticle groupArticle) {
		if (mCurrentGroupArticle != groupArticle) {
			mCurrentGroupArticle = groupArticle;
			
			mAdapter.clearSections();
			mAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Matching is case-insensitive because both query and page text are lowercased, so snippets
	 * show in lowercase. Results stop at 60 in total; the count is checked after each hit and
	 * again in every enclosing loop so all four loops exit.
	 */
	private void searchForText(String text) {
		mAdapter.clearSections();
		text = text.toLowerCase();
		
	    HKTSectionedAdapterSection<SearchAdapterItem>		section = null;
	    int count = 0;
	    for (HKTArticle article: mCurrentGroupArticle.getArticles()) {	    	
	    	for (HKTPage page: article.getPages()) {
		    	for (HKTObject obj: page.getObjects()) {
		    		if (obj.getObjectType() == HKTObject.HKTObjectType.HKTObjectTypePDFPage) {
		    			HKTObjectPDFPage	objPDFPage = (HKTObjectPDFPage)obj;
		    			
		    			String			pageText;
		    			
		    			// Page text comes from the attached library image when there is one,
		    			// otherwise from the static store by the page's library image index.
		    			if (objPDFPage.getLibraryImage() == null) {
		    				int index = objPDFPage.getLibraryImageIndex();
		    				pageText = HKTObjectPDFPage.getText(index).toLowerCase();
		    			} else {
		    				pageText = objPDFPage.getLibraryImage().getText().toLowerCase();
		    			}
		    			
		    			int pos = 0;
		    			// Finds every occurrence on the page, resuming after each match so
		    			// overlapping matches are skipped.
		    			do {
		    				pos = pageText.indexOf(text, pos);
		    				if (pos != -1) {
		    					// The snippet spans up to 20 characters on each side. Example: a
		    					// 3-letter match at 50 in 100 characters gives 30..73; a match at
		    					// 10 starts at 0.
		    					int start = pos > 20?pos - 20:0;
		    					int end = pageText.length() > text.length() + pos + 20?text.length() + pos + 20:pageText.length();
		    					String snippet = pageText.substring(start, end);
		    					
		    					// A new section opens whenever hits move to another article;
		    					// articles are walked in order, so each article with hits gets
		    					// exactly one section.
		    					if (section == null || section.getTag() != article) {
		    						section = new HKTSectionedAdapterSection<HKTUISearch.SearchAdapterItem>(article.getName());
		    						section.setTag(article);
		    						mAdapter.addSection(section);
		    					}
		    					
		    					SearchAdapterItem		item = new SearchAdapterItem(page, snippet);
		    					section.addItem(item);
		    					
		    					count++;
		    					if (count >= 60) {
		    						break;
		    					}
		    					pos += text.length();
		    				}
		    			} while (pos != -1 && count < 60);
		    			if (count >= 60) {
		    				break;
		    			}
		    		}
		    	}
		    	if (count >= 60) {
		    		break;
		    	}
	    	}
	    	if (count >= 60) {
	    		break;
	    	}
	    }
	    
	    // Called once after the whole scan, also when no hit was found and the list is now empty.
	    mAdapter.notifyDataSetChanged();
	}
}
