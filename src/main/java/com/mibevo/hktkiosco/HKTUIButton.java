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

	public interface HKTUIButtonCallback {
		public void onUIButtonGotoPage(HKTPage page);
		public void onUIButtonShowIcon(int iconIndex);
		public void onUIButtonShowVideo(int videoIndex);
		public View onUIButtonGetViewByTag(HKTObject object);
	}
	
	private HKTObjectButton mObjectButton;
	private HKTLibraryItemSound mSound = null;
	private WeakReference<HKTUIButtonCallback> mCallback = new WeakReference<HKTUIButtonCallback>(null);
	
	public HKTUIButton(Context context) {
		super(context);
		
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
			HKTLibraryItem i = mObjectButton.getEventTargetLibraryItem();
			if (!(i instanceof HKTLibraryItemSound))
				return;
			mSound = (HKTLibraryItemSound)i;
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
    
    
    public void setButton(HKTObjectButton button, int bitmapWidth, int bitmapHeight) {
    	
    	mObjectButton = button;
    	HKTLibraryItemIcon icon = mObjectButton.getIcon();
    	if (icon != null) {
    		byte[] iconData = icon.getIconData(bitmapWidth, bitmapHeight);
    		Bitmap bmp = HKTBitmap.decodeSampledBitmapFromByteArray(iconData, 0, iconData.length, bitmapWidth, bitmapHeight);
    		setImageBitmap(bmp);
    		setScaleType(ScaleType.FIT_XY);
    	}
    	setVisibility(mObjectButton.getVisible() == false ? View.INVISIBLE : View.VISIBLE);
    	
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int eventType = mObjectButton.getEvent();

                // go to page
                if (eventType == HKTObjectButton.HKTObjectButtonEvent.HKTObjectButtonEventGotoPage) {
                	if (mCallback.get() != null) {
                    	HKTPage destPage = HKTMagazine.currentMagazine().getPageFromID(mObjectButton.getEventTargetString());
                        if (destPage == null)
                            return;
                        mCallback.get().onUIButtonGotoPage(destPage);
                    }
                }
                
                // open URL
                if (eventType == HKTObjectButton.HKTObjectButtonEvent.HKTObjectButtonEventGotoWebPage) {
                    Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mObjectButton.getEventTargetString()));
                    getContext().startActivity(myIntent);  
                }
                    
                // show image
                if (eventType == HKTObjectButton.HKTObjectButtonEvent.HKTObjectButtonEventOpenIcon) {
                    int itemIndex = mObjectButton.getEventTargetLibraryItemIndex();
                    HKTLibraryItem libraryItem = mObjectButton.getEventTargetLibraryItem();
                        
                    if (! (libraryItem instanceof HKTLibraryItemIcon))
                            return;
                        
                    if (mCallback.get() != null)
                    	mCallback.get().onUIButtonShowIcon(itemIndex);
                }
                	
                // show video
                if (eventType == HKTObjectButton.HKTObjectButtonEvent.HKTObjectButtonEventOpenVideo) {
                    int itemIndex = mObjectButton.getEventTargetLibraryItemIndex();
                    HKTLibraryItem libraryItem = mObjectButton.getEventTargetLibraryItem();
                        
                    if (! (libraryItem instanceof HKTLibraryItemVideo))
                            return;

                    if (mCallback.get() != null)
                    	mCallback.get().onUIButtonShowVideo(itemIndex);
                }
                
                // play / pause sound
                if (eventType == HKTObjectButton.HKTObjectButtonEvent.HKTObjectButtonEventPlaySound) {
                	HKTLibraryItem i = mObjectButton.getEventTargetLibraryItem();
                	if (!(i instanceof HKTLibraryItemSound))
                		return;
                	HKTLibraryItemSound sound = (HKTLibraryItemSound)i; 
                	if (sound.isPlaying())
                		sound.pause();
                	else
                		sound.play();
                }
                
                // toggle visibility of tagged objects, optionally "id[page]"
                if (eventType == HKTObjectButton.HKTObjectButtonEvent.HKTObjectButtonEventToggleVisible) {
                	HKTMagazine magazine;
                	String objectsIdList, objectsId[];
               		int t;

                	magazine = HKTMagazine.currentMagazine();
                	objectsIdList = mObjectButton.getEventTargetString();
                	objectsId = objectsIdList.split(",");
                	
                	for (String o : objectsId) {
                		o = o.trim();
                		
                		int i = -1;
                		t = o.indexOf("[");
                		if (t != -1) {
                			int u = o.indexOf("]");
                			i = Integer.parseInt(o.substring(t+1, u));
                			o = o.substring(0, t);
                		}
                 
                		HKTObject obj = magazine.getObjectFromID(o);
                    	if (obj == null)
                    		continue;
                    	
                    	obj.toggleVisible();
                    	if (mCallback.get() != null) {
                    		View v1 = mCallback.get().onUIButtonGetViewByTag(obj);
                    		if (v1 != null) {
                    			v1.setVisibility(obj.getVisible() ? View.VISIBLE : View.INVISIBLE);
                    			if (v1 instanceof HKTUIObjectSliderImages)
                    				((HKTUIObjectSliderImages)v1).setCurrentPage(i-1);
                    		}
                    	}
                	}
                }
                
                // select image of a slider: "sliderId,imageNumber"
                if (eventType == HKTObjectButton.HKTObjectButtonEvent.HKTObjectButtonEventSliderImageChangePage) {
                	HKTMagazine magazine;
                	String eventTarget, t[];
                	
                    magazine = HKTMagazine.currentMagazine();
                	eventTarget = mObjectButton.getEventTargetString();
                	
                	t = eventTarget.split(",");
                	if (t.length != 2)
                		return;
                	
           			HKTObject obj = magazine.getObjectFromID(t[0].trim());
           			if (obj == null)
           				return;
           			
           			if (! (obj instanceof HKTObjectSliderImages))
           				return;

           			HKTObjectSliderImages sliderImages = (HKTObjectSliderImages)obj;
           			int i = Integer.parseInt(t[1].trim()) - 1;
           			sliderImages.setCurrentImage(i);
                    if (mCallback.get() != null) {
                    	View v1 = mCallback.get().onUIButtonGetViewByTag(obj);
                    	if (v1 instanceof HKTUIObjectSliderImages)
                   			((HKTUIObjectSliderImages)v1).setCurrentPage(i, false, true);
                    }
                    
                }
                
                // "group[id,id,...]": hide the objects of every button in the group, then show this button's ones
                if (eventType == HKTObjectButton.HKTObjectButtonEvent.HKTObjectButtonEventGroupButtonShow) {
                	HKTObject obj;
                	int t, u;
                	String objName, tmpList, groupName, buttTarget;
                	String objList[], objName1;
                	HKTObject magObjects[];
                	HKTPage magPage;
                	HKTMagazine magazine;
                	
                	magazine = HKTMagazine.currentMagazine();
                	
                	tmpList = mObjectButton.getEventTargetString();

                	t = tmpList.indexOf("[");
                	u = tmpList.indexOf("]");
                    if (t == -1 || u == -1 || u <= t)
                        return;
                    
                    objName = tmpList.substring(0, t);
                    tmpList = tmpList.substring(t + 1, u);
                    
                    magPage = magazine.getCurrentPage();
                    magObjects = magPage.getObjects();
                                            
                    for (HKTObject o : magObjects) {
                    	if (o.getObjectType() != HKTObject.HKTObjectType.HKTObjectTypeButton)
                    		continue;
                    	HKTObjectButton butt = (HKTObjectButton)o;
                    	if (butt.getEvent() != HKTObjectButton.HKTObjectButtonEvent.HKTObjectButtonEventGroupButtonShow)
                            continue;
                        
                        buttTarget = butt.getEventTargetString();
                        
                        t = buttTarget.indexOf("[");
                        u = buttTarget.indexOf("]");
                        if (t == -1 || u == -1 || u <= t)
                        	continue;
                        
                        groupName = buttTarget.substring(0, t);
                        if (objName.compareTo(groupName) != 0)
                        	continue;
                        
                        objName1 = buttTarget.substring(t + 1, u);
                        
                        objList = objName1.split(",");
                        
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
