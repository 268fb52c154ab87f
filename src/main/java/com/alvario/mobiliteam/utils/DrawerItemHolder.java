/*
 * Plain holder for one navigation drawer entry: a label, an image, the FragmentType it opens and
 * an object type count, with getters and setters and no logic.
 */
package com.alvario.mobiliteam.utils;

import android.graphics.Bitmap;

import com.cynolin.mobiliteam.lib_userinterface.fragment.FragmentType;

public class DrawerItemHolder {

		private String itemName;
	    private Bitmap itemImage;
	    private FragmentType itemKey;
	    /**
	     * Stays 0 until setObjectTypeSize is called.
	     */
	    private int objectTypeSize = 0;

	    public int getObjectTypeSize() {
			return objectTypeSize;
		}

		public void setObjectTypeSize(int objectTypeSize) {
			this.objectTypeSize = objectTypeSize;
		}

		public void setItemName(String itemName) {
	        this.itemName = itemName;
	    }

	    public String getItemName() {
	        return itemName;
	    }

	    public void setItemImage(Bitmap itemImage) {
	        this.itemImage = itemImage;
	    }

	    public Bitmap getItemImage() {
	        return itemImage;
	    }
	    
	    public void setItemKey(FragmentType itemKey) {
	        this.itemKey = itemKey;
	    }

	    public FragmentType getItemKey() {
	        return itemKey;
	    }
	
}
