/*
 * Provides an image button that shows a page button's icon and carries out the button's event when
 * tapped. setButton must be called before the view is attached, because attaching reads the button
 * to load a sound target. That sound is freed again on detach. Clicks dispatch on the event type:
 * navigation, icon and video events go to the host through a weakly held callback. Visibility,
 * slider and group events change model objects found through the current magazine, then update
 * their views, which the callback looks up.
 */
package com.mibevo.hktkiosco;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.ImageButton;

import com.mibevo.hktgeneral.HKTBitmap;

import java.lang.ref.WeakReference;

public class HKTUIButton extends ImageButton {

	/**
	 * The host implements this interface to perform navigation and overlays, and to map a model
	 * object to the view that displays it.
	 */
	public interface HKTUIButtonCallback {
		public void onUIButtonGotoPage(HKTPage page);
		public void onUIButtonShowIcon(int iconIndex);
		public void onUIButtonShowVideo(int videoIndex);
		public View onUIButtonGetViewByTag(HKTObject object);
	}
	
	private HKTObjectButton mObjectButton;
	private HKTLibraryItemSound mSound = null;
	/**
	 * The weak reference keeps the host from being held alive by the button. It starts out
	 * wrapping null, so every use checks get() instead of testing the field.
	 */
	private WeakReference<HKTUIButtonCallback> mCallback = new WeakReference<HKTUIButtonCallback>(null);
	
	public HKTUIButton(Context context) {
		super(context);
		
		// Zero padding and a transparent background let the icon bitmap fill the button bounds.
		setPadding(0, 0, 0, 0);
		setBackgroundColor(Color.TRANSPARENT);
	}
	
	public void setCallback(HKTUIButtonCallback callback) {
		mCallback = new WeakReference<HKTUIButtonCallback>(callback);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		if (mObjectButton.getEvent() == HKTObjectButton.HKTObjectButtonEvent.HKTObjectButtonEventPlaySound) {
			HKTLibraryItem item = mObjectButton.getEventTargetLibraryItem();
			if (!(item instanceof HKTLibraryItemSound))
				return;
			mSound = (HKTLibraryItemSound)item;
			mSound.loadData();
		}
	}

    protected void onDetachedFromWindow() {
		// The sound loaded on attach: the button object may have freed its target already.
		if (mSound != null) {
			mSound.freeData();
			mSound = null;
		}
    	
        super.onDetachedFromWindow();
    }
    
    
    /**
     * The icon data is requested at the target size and decoded with sampling to that size, with
     * FIT_XY stretching it to the button. Without an icon the button shows no image but still
     * handles clicks.
     */
    public void setButton(HKTObjectButton button, int bitmapWidth, int bitmapHeight) {
    	
    	mObjectButton = button;
    	HKTLibraryItemIcon icon = mObjectButton.getIcon();
    	if (icon != null) {
    		byte[] iconData = icon.getIconData(bitmapWidth, bitmapHeight);
    		Bitmap bmp = HKTBitmap.decodeSampledBitmapFromByteArray(iconData, 0, iconData.length, bitmapWidth, bitmapHeight);
    		setImageBitmap(bmp);
    		setScaleType(ScaleType.FIT_XY);
    	}
    	// INVISIBLE rather than GONE keeps the button's space in the layout.
    	setVisibility(mObjectButton.getVisible() == false ? View.INVISIBLE : View.VISIBLE);
    	
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event type matches at most one of the blocks below, so at most one action
                // runs per click.
                int eventType = mObjectButton.getEvent();

                // go to page
                if (eventType == HKTObjectButton.HKTObjectButtonEvent.HKTObjectButtonEventGotoPage) {
                	// The destination page is looked up by its ID string only when a host is still
                	// alive. An unknown ID does nothing.
                	if (mCallback.get() != null) {
                    	HKTPage destPage = HKTMagazine.currentMagazine().getPageFromID(mObjectButton.getEventTargetString());
                        if (destPage == null)
                            return;
                        mCallback.get().onUIButtonGotoPage(destPage);
                    }
                }
                
                // open URL
                if (eventType == HKTObjectButton.HKTObjectButtonEvent.HKTObjectButtonEventGotoWebPage) {
                    // The target string is used as the URI of an ACTION_VIEW intent started from
                    // the button's context.
                    Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mObjectButton.getEventTargetString()));
                    getContext().startActivity(myIntent);  
                }
                    
                // show image
                if (eventType == HKTObjectButton.HKTObjectButtonEvent.HKTObjectButtonEventOpenIcon) {
                    // Only the index is passed to the host, and the item is fetched just to check
                    // that it is an icon.
                    int itemIndex = mObjectButton.getEventTargetLibraryItemIndex();
                    HKTLibraryItem libraryItem = mObjectButton.getEventTargetLibraryItem();
                        
                    if (! (libraryItem instanceof HKTLibraryItemIcon))
                            return;
                        
                    if (mCallback.get() != null)
                    	mCallback.get().onUIButtonShowIcon(itemIndex);
                }
                	
                // show video
                if (eventType == HKTObjectButton.HKTObjectButtonEvent.HKTObjectButtonEventOpenVideo) {
                    // As with icons, the item is fetched only to check that it is a video before
                    // its index is passed on.
                    int itemIndex = mObjectButton.getEventTargetLibraryItemIndex();
                    HKTLibraryItem libraryItem = mObjectButton.getEventTargetLibraryItem();
                        
                    if (! (libraryItem instanceof HKTLibraryItemVideo))
                            return;

                    if (mCallback.get() != null)
                    	mCallback.get().onUIButtonShowVideo(itemIndex);
                }
                
                // play / pause sound
                if (eventType == HKTObjectButton.HKTObjectButtonEvent.HKTObjectButtonEventPlaySound) {
                	HKTLibraryItem item = mObjectButton.getEventTargetLibraryItem();
                	if (!(item instanceof HKTLibraryItemSound))
                		return;
                	HKTLibraryItemSound sound = (HKTLibraryItemSound)item; 
                	// Each click flips the sound between playing and paused.
                	if (sound.isPlaying())
                		sound.pause();
                	else
                		sound.play();
                }
                
                // toggle visibility of tagged objects, optionally "id[page]"
                if (eventType == HKTObjectButton.HKTObjectButtonEvent.HKTObjectButtonEventToggleVisible) {
                	HKTMagazine magazine;
                	String objectsIdList, objectsId[];
               		int open;

                	magazine = HKTMagazine.currentMagazine();
                	objectsIdList = mObjectButton.getEventTargetString();
                	// The target is a comma-separated list of object IDs. For example, "a, b[3]"
                	// toggles object a with page -1 and object b with page 3, so b's slider view
                	// receives setCurrentPage(2).
                	objectsId = objectsIdList.split(",");
                	
                	for (String o : objectsId) {
                		o = o.trim();
                		
                		int page = -1;
                		open = o.indexOf("[");
                		if (open != -1) {
                			int close = o.indexOf("]");
                			page = Integer.parseInt(o.substring(open+1, close));
                			o = o.substring(0, open);
                		}
                 
                		HKTObject obj = magazine.getObjectFromID(o);
                    	if (obj == null)
                    		continue;
                    	
                    	// The model flag is toggled first, and the view's visibility is then set
                    	// from the new value so the two stay in step.
                    	obj.toggleVisible();
                    	if (mCallback.get() != null) {
                    		View v1 = mCallback.get().onUIButtonGetViewByTag(obj);
                    		if (v1 != null) {
                    			v1.setVisibility(obj.getVisible() ? View.VISIBLE : View.INVISIBLE);
                    			if (v1 instanceof HKTUIObjectSliderImages)
                    				((HKTUIObjectSliderImages)v1).setCurrentPage(page-1);
                    		}
                    	}
                	}
                }
                
                // select image of a slider: "sliderId,imageNumber"
                if (eventType == HKTObjectButton.HKTObjectButtonEvent.HKTObjectButtonEventSliderImageChangePage) {
                	HKTMagazine magazine;
                	String eventTarget, parts[];
                	
                    magazine = HKTMagazine.currentMagazine();
                	eventTarget = mObjectButton.getEventTargetString();
                	
                	// The target must be exactly "id,number". For example, "slider1, 3" selects
                	// image index 2, since the number is 1-based.
                	parts = eventTarget.split(",");
                	if (parts.length != 2)
                		return;
                	
           			HKTObject obj = magazine.getObjectFromID(parts[0].trim());
           			if (obj == null)
           				return;
           			
           			if (! (obj instanceof HKTObjectSliderImages))
           				return;

           			HKTObjectSliderImages sliderImages = (HKTObjectSliderImages)obj;
           			int image = Integer.parseInt(parts[1].trim()) - 1;
           			// Both the model object and its view are updated, so the displayed image
           			// matches the stored current image.
           			sliderImages.setCurrentImage(image);
                    if (mCallback.get() != null) {
                    	View v1 = mCallback.get().onUIButtonGetViewByTag(obj);
                    	if (v1 instanceof HKTUIObjectSliderImages)
                   			((HKTUIObjectSliderImages)v1).setCurrentPage(image, false, true);
                    }
                    
                }
                
                // "group[id,id,...]": hide the objects of every button in the group, then show this button's ones
                if (eventType == HKTObjectButton.HKTObjectButtonEvent.HKTObjectButtonEventGroupButtonShow) {
                	HKTObject obj;
                	int open, close;
                	String buttonGroup, tmpList, otherGroup, otherTarget;
                	String objList[], otherObjects;
                	HKTObject magObjects[];
                	HKTPage magPage;
                	HKTMagazine magazine;
                	
                	magazine = HKTMagazine.currentMagazine();
                	
                	tmpList = mObjectButton.getEventTargetString();

                	// For example, "tabs[a,b]" gives the group "tabs" and the object list "a,b". A
                	// missing or misordered bracket ignores the click.
                	open = tmpList.indexOf("[");
                	close = tmpList.indexOf("]");
                    if (open == -1 || close == -1 || close <= open)
                        return;
                    
                    buttonGroup = tmpList.substring(0, open);
                    tmpList = tmpList.substring(open + 1, close);
                    
                    magPage = magazine.getCurrentPage();
                    magObjects = magPage.getObjects();
                                            
                    // Every button on the current page that has the same event and the same group
                    // name, including this one, has all of its listed objects hidden first. Then
                    // only this button's objects are shown. Because of this order, an object
                    // listed by several group members ends up visible if this button lists it.
                    for (HKTObject o : magObjects) {
                    	if (o.getObjectType() != HKTObject.HKTObjectType.HKTObjectTypeButton)
                    		continue;
                    	HKTObjectButton otherButton = (HKTObjectButton)o;
                    	if (otherButton.getEvent() != HKTObjectButton.HKTObjectButtonEvent.HKTObjectButtonEventGroupButtonShow)
                            continue;
                        
                        otherTarget = otherButton.getEventTargetString();
                        
                        open = otherTarget.indexOf("[");
                        close = otherTarget.indexOf("]");
                        if (open == -1 || close == -1 || close <= open)
                        	continue;
                        
                        otherGroup = otherTarget.substring(0, open);
                        // Group names must match exactly, including case.
                        if (buttonGroup.compareTo(otherGroup) != 0)
                        	continue;
                        
                        otherObjects = otherTarget.substring(open + 1, close);
                        
                        objList = otherObjects.split(",");
                        
                        for (String s : objList) {
                        	s = s.trim();
                        	obj = magazine.getObjectFromID(s);
                        	if (obj == null)
                        		continue;
                        	obj.setVisible(false);
                            if (mCallback.get() != null) {
                            	View v1 = mCallback.get().onUIButtonGetViewByTag(obj);
                            	if (v1 != null) 
                            		v1.setVisibility(View.INVISIBLE);
                            }
                        }
                	}
                    // This list was taken from this button's own target before the scan.
                    objList = tmpList.split(",");
                    for (String s : objList) {
                    	s = s.trim();
                    	obj = magazine.getObjectFromID(s);
                    	if (obj == null)
                    		continue;
                    	obj.setVisible(true);
                        if (mCallback.get() != null) {
                        	View v1 = mCallback.get().onUIButtonGetViewByTag(obj);
                        	if (v1 != null) 
                        		v1.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });
    }
    
    
    
    
}
