/*
 * Turns a DataList's entries into Items rows. getItemDB walks datalist.getAll() and, for each
 * entry, copies its code, value, ID, deletion flag and reference, and stamps the row with the
 * list's numeric ID. The constructor also builds the list's MetaListDb header.
 */
package com.cynolin.mobiliteam.lib_persistence.utils;

import android.util.Log;

import com.cynolin.mobiliteam.core.domain.DataList;
import com.cynolin.mobiliteam.core.domain.DataListItem;
import com.cynolin.mobiliteam.core.util.AppConf;

import java.util.ArrayList;
import java.util.List;

public class ListItemDb{
	
	private DataListItem datalistitem;
	public MetaListDb metalist;
	public Items items;
	private DataList datalist;
	public final String TAG="ListItemDB";	
	
	public ListItemDb(DataList datalist){
		this.metalist=new MetaListDb(datalist);
		this.datalist=datalist;		
	}
	public ArrayList<Items> getItemDB(){
		ArrayList<Items> list=new ArrayList<Items>();
		try{
			
			ArrayList<Items> itemlist = new ArrayList<Items>();
													
			List<DataListItem> listitem=datalist.getAll();	
			// Conversion stops at the first entry whose ID, or the list's own ID, is not an
			// integer; the catch then returns the rows built so far, so bad IDs give a shorter
			// list rather than an error.
			for(int i=0; i< listitem.size();i++){
				DataListItem datalistitem=listitem.get(i);
				items=new Items();
				items.setListID(Integer.parseInt(datalist.getID()));
				// A null code or value becomes an empty string, so callers never see null text
				// here.
				items.setCode(datalistitem.getCode()==null?"":datalistitem.getCode());
				items.setValue(datalistitem.getValue()==null?"":datalistitem.getValue());		
				items.setID(Integer.parseInt(datalistitem.getId()));
				items.setIsDeleted(datalistitem.getIsDeleted());
				items.setAttributes(datalistitem.getRef());
				{if(AppConf.DEBUG){ Log.i(TAG,"Value :"+items.getValue());}}			
				list.add(items);
			}
			{if(AppConf.DEBUG){Log.d("SPLIST", "ListItemDb/itemlist size"+list.size());}}
			
			return list;
		}
		catch(Exception e){
			if(AppConf.DEBUG){Log.e("LIST","ListItemDb/Exception in getItemDB "+e.getMessage() );}
			if(AppConf.DEBUG){Log.e("SPLIST","ListItemDb/Exception in getItemDB "+e.getMessage() );}
					
		}
		return list;
	}

}
