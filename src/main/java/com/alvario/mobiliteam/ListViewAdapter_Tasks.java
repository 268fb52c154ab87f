/*
 * Binds a list of tasks to rows of a swipe list, with each visible row view reused through a
 * cached ViewHolder. getView fills the row with the title, descriptions, a priority color bar, a
 * status icon and a due-on label. When the task type's plugin settings ask for it, the row also
 * shows a distance in the unit chosen in preferences. The three row buttons each open a chooser
 * built from the task's contact details or coordinates. The chosen entry is handed to a messaging
 * app, an email app, the phone or GoogleMapActivity through intents.
 */
package com.alvario.mobiliteam;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cynolin.mobiliteam.core.domain.TaskClass;
import com.cynolin.mobiliteam.core.exception.DateConversionException;
import com.cynolin.mobiliteam.core.util.AppConf;
import com.cynolin.mobiliteam.core.util.Conversions;
import com.cynolin.mobiliteam.core.util.DateFormatter;
import com.cynolin.mobiliteam.lib_persistence.utils.TaskSchemaDb;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.alvario.mobiliteam.googlemaps.GoogleMapActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class ListViewAdapter_Tasks extends BaseAdapter {

	private static final String TAG = "ListViewAdapter_Tasks";
	private Context context;
	private List<TaskClass> tasksList;
    /**
     * Task type ID to its schema; a type with no entry gets no distance handling at all, so the
     * distance view keeps whatever the reused row last showed.
     */
    private Map<Integer,TaskSchemaDb> mapTaskSchema;
	/**
	 * Reassigned on every getView from TasksActivity.mContext rather than from the adapter's own
	 * context, and only read for the distance unit.
	 */
	private SharedPreferences sharedPreferences;	

	public ListViewAdapter_Tasks(Context context, List<TaskClass> tasksList,
                                 Map<Integer,TaskSchemaDb> mapTaskSchema ) {
		this.context = context;
		this.tasksList = tasksList;
        this.mapTaskSchema =mapTaskSchema;        
	}

	@Override
	public int getCount() {
		return tasksList.size();
	}

	@Override
	public TaskClass getItem(int position) {
		return tasksList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row IDs are just positions, so they change when tasks are inserted or removed before a
		// row.
		return position;
	}

	/**
	 * Holds the row's child views in the row's tag so a reused row skips the findViewById lookups.
	 */
	static class ViewHolder
	{	
		TextView taskname;
		TextView description1;
		TextView description2;
		View prioritybar;
		Button bAction1;
		Button bAction2;
		Button bAction3;
		TextView distance;
		TextView dueOn;
		ImageView taskStatus;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {		
        final TaskClass item = getItem(position);
		
		ViewHolder holder;
		
		// A null convertView means no row is available for reuse: package_row is inflated, every
		// child is looked up once and the holder is stored as the tag; otherwise the tag stored
		// here is read back.
		if (convertView == null) {
			LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Passing parent gives the row its layout params, while false leaves adding the row to
			// the list itself.
			convertView = li.inflate(R.layout.package_row, parent, false);
			holder = new ViewHolder();
        
			holder.taskname = (TextView) convertView.findViewById(R.id.textview_taskName);
			holder.description1 = (TextView) convertView.findViewById(R.id.textview_description1);
        	holder.description2 = (TextView) convertView.findViewById(R.id.textview_description2);
        	holder.prioritybar = convertView.findViewById(R.id.leftbar);
        	holder.distance= (TextView) convertView.findViewById(R.id.textview_distance);
        	holder.dueOn = (TextView) convertView.findViewById(R.id.textview_dueOn);
        	holder.taskStatus = (ImageView) convertView.findViewById(R.id.imageview_taskStatus);
			holder.bAction1 = (Button) convertView.findViewById(R.id.example_row_b_action_1);
			holder.bAction2 = (Button) convertView.findViewById(R.id.example_row_b_action_2);
			holder.bAction3 = (Button) convertView.findViewById(R.id.example_row_b_action_3);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		((SwipeListView)parent).recycle(convertView, position);		
		
		if (item != null) {
			holder.taskname.setText(item.getTitle());
            // Blank or whitespace-only first descriptions are shown as empty text; the explicit
            // setText("") keeps a reused row from showing the previous task's text.
            if(item.getDescription1() != null && item.getDescription1().trim().length()!= 0) {
                holder.description1.setText(item.getDescription1());
            } else {
                holder.description1.setText("");
            }

			holder.description2.setText(item.getDescription2());

        	sharedPreferences = PreferenceManager.getDefaultSharedPreferences(TasksActivity.mContext);
 
		    int taskTypeId = item.getTaskType_ID();

            if(taskTypeId == 1){
                if (AppConf.DEBUG) {
                    Log.e("ListViewAdapter_Tasks", " TaskTypeId = " + taskTypeId);
                }
                item.getTitle();
            }     
             
             if (mapTaskSchema.containsKey(taskTypeId)) {
             	try {   
				   	TaskSchemaDb taskSchemaDb = mapTaskSchema.get(taskTypeId);
				    if (taskSchemaDb != null) {
				    		// The schema's plugin settings are a JSON string; bad JSON or a
				    		// missing showDistance key throws, is caught below and only logged,
				    		// and leaves the distance view as it was.
				    		JSONObject pluginSettings = new JSONObject(taskSchemaDb.getTaskTypePluginSettings()); 
				    		boolean distance = pluginSettings.getBoolean("showDistance");
				    		if(distance){
            					holder.distance.setVisibility(View.VISIBLE);
					  			// The "unit" preference defaults to "Kms"; any other stored value
					  			// takes the miles branch.
					  			String setting = sharedPreferences.getString("unit", "Kms");
						    	if(setting.equals("Kms")){
						        	holder.distance.setText(Conversions.meterToKm(item.getDistance())+" km");
						    	}else {
						    		holder.distance.setText(Conversions.meterToMiles(item.getDistance())+" m");
						    	}
						    } else {
						    	holder.distance.setVisibility(View.GONE);
						    }
    					}	
				   	}catch (Exception ex) {
						if (AppConf.DEBUG) {
							Log.e("ListViewAdapter_Tasks", "Error in getView of ListViewAdapter_Tasks " + ex.getMessage());
						}	
					}
             	
            }

            // Priorities 0, 1 and 2 map to pink, blue and grey; any other value sets nothing, so
            // the bar keeps the reused row's earlier color.
            switch (item.getPriority()) {
                case 0:
                    holder.prioritybar.setBackgroundResource(R.color.colorbar_pink);
                    break;
                case 1:
                    holder.prioritybar.setBackgroundResource(R.color.colorbar_blue);
                    break;
                case 2:
                    holder.prioritybar.setBackgroundResource(R.color.colorbar_grey);
                    break;
            }
   
            String dueDate = "";
            String date = "";
            // The string "null" is treated like a missing due date, and only the part before 'T'
            // is kept in date for comparing the day with today.
            if(item.getDueOn()!= null && !item.getDueOn().equals("null")){
            	dueDate = item.getDueOn();
            	date = dueDate.split("T")[0];
            } 
            
            // Today is formatted in the same yyyy-MM-dd'T' form as the due date so that the two
            // day parts can be compared as plain strings.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            String currentdate  = sdf.format(new Date());
            currentdate = currentdate.split("T")[0];
                       
            // The two spaces in this pattern split the formatted text: the part before them is the
            // date, the part after is the time, whose AM/PM is lower-cased below, giving a time
            // part such as "3:05 pm".
            SimpleDateFormat sdf2 = new SimpleDateFormat("MMM d'th,' yyyy  h:mm a",Locale.US);
            // Cleared first so a row without a due date, or one whose date fails to convert, shows
            // nothing from an earlier task.
            holder.dueOn.setText("");
            try {
            	String datetext = "";
            	if(item.getStatus()!= null){
            		// "done" shows the tick and any other non-null status the warning icon; a null
            		// status leaves the icon as it was.
            		if(item.getStatus().equals("done")){
            			holder.taskStatus.setImageDrawable(context.getResources().getDrawable(R.drawable.tick));
            		} else {
            			holder.taskStatus.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_warning));
            		}
            	}
            	if(dueDate != null && !dueDate.equals("") && !dueDate.equals("null")){            			
                	Date date2 = DateFormatter.getDate(dueDate);
                    datetext = sdf2.format(date2);
                    datetext = datetext.replace("AM", "am");
                    datetext = datetext.replace("PM", "pm");
                }
	            if(date != null && !date.equals("") & !date.equals("null")){
	            	// A task due today shows only its time part, and a task due on any other day
	            	// only its date part.
	            	if(date.equals(currentdate)){
	            		holder.dueOn.setText(datetext.split("  ")[1]);	
	            	} else {
	            		holder.dueOn.setText(datetext.split("  ")[0]);
	            	}
	            }
            } catch (DateConversionException de){
            	// A failed conversion only logs; dueOn stays empty.
            	if (AppConf.DEBUG) {
	            	Log.e("ListViewAdapter_Tasks", "Error in Date Conversion"
	                           + " : for date : "+ dueDate);
            	}
            }
		}

			// Listeners are set again on every bind so that each button acts on the task now in
			// this row, which the handlers capture as item.
			holder.bAction1.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The first button opens a small dialog with a message choice and an email
					// choice; each choice shows its own single-choice list of addresses and then
					// dismisses this dialog.
					final Dialog dialog= new Dialog(context);
					dialog.setContentView(R.layout.buttons_sendmsgtype);
					dialog.setTitle("Select an Action: ");
					Button msgbutton = (Button) dialog.findViewById(R.id.button_msg);
					Button mailbutton = (Button) dialog.findViewById(R.id.button_email);
					msgbutton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
							android.app.AlertDialog.Builder builderSingle = new AlertDialog.Builder(
					        		 context);
					        builderSingle.setIcon(R.drawable.message);
					        builderSingle.setTitle("Send Message to:");
					        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
					        		context,
					                android.R.layout.select_dialog_singlechoice);
					        List<HashMap<String, ?>> ContactDetails = item.getContactDetails();
					        // Only entries whose ContactDetailType is "Mobile" are offered, and
					        // each entry's Value is the number listed and texted.
					        for(HashMap<String, ?> map : ContactDetails) { 	        		      			        			
				    			if(((String) map.get("ContactDetailType")).equals("Mobile")) {
				    				arrayAdapter.add((String)map.get("Value")); 
				    			}
					        }
					        
					            	
				            builderSingle.setAdapter(arrayAdapter,    
				                    new DialogInterface.OnClickListener() {
				                        @Override
				                        public void onClick(DialogInterface dialog, int which) {
				                        	// An smsto: URI with ACTION_SENDTO opens a messaging
				                        	// app addressed to the picked number; which is the
				                        	// index of the tapped entry.
				                        	String uri="smsto:"+arrayAdapter.getItem(which);
				                        	Intent msg_intent=new Intent(android.content.Intent.ACTION_SENDTO,Uri.parse(uri));
				                        	msg_intent.putExtra("compose_mode", true);
				                			context.startActivity(msg_intent);
				                        }
				            });
					        builderSingle.show();	
		            		dialog.dismiss();
					}
				});
					mailbutton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						android.app.AlertDialog.Builder builderSingle = new AlertDialog.Builder(
				        		 context);
				        builderSingle.setIcon(R.drawable.email_taskdetail);
				        builderSingle.setTitle("Send Email to:");
				        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
				        		context,
				                android.R.layout.select_dialog_singlechoice);
				        List<HashMap<String, ?>> ContactDetails = item.getContactDetails();
				        for(HashMap<String, ?> map : ContactDetails) { 	        		      			        			
			    			// Only entries whose ContactDetailType is "Email" are listed here.
			    			if(((String) map.get("ContactDetailType")).equals("Email")) {
			    				arrayAdapter.add((String)map.get("Value")); 
			    			}
				        }
				        
				            	
			            builderSingle.setAdapter(arrayAdapter,    
			                    new DialogInterface.OnClickListener() {
			                        @Override
			                        public void onClick(DialogInterface dialog, int which) {
			                        	final String to=arrayAdapter.getItem(which);//which is index of the list
			                        	final Intent email=new Intent(android.content.Intent.ACTION_SEND);
			                			email.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{to});
			                			// The message/rfc822 type narrows the targets to apps that
			                			// handle email, and the chooser lets the user pick one
			                			// each time.
			                			email.setType("message/rfc822");
			                			context.startActivity(Intent.createChooser(email, "Choose an Email client :"));
			                        }

			            });
				        builderSingle.show();	
	            		dialog.dismiss();
					
					}
				});
					
					  dialog.show();
				}
			});		
			
			holder.bAction2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					android.app.AlertDialog.Builder builderSingle = new AlertDialog.Builder(
			        		 context);
			        builderSingle.setIcon(R.drawable.telephone);
			        builderSingle.setTitle("Select Number to Call:");
			        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
			        		context,
			                android.R.layout.select_dialog_singlechoice);
			        List<HashMap<String, ?>> ContactDetails = item.getContactDetails();
			        for(HashMap<String, ?> map : ContactDetails) { 	        		      			        			
		    			// Every contact detail that is not an Email is offered as a number to
		    			// call, so Mobile and any other types appear.
		    			if(!((String) map.get("ContactDetailType")).equals("Email")) {
		    				arrayAdapter.add((String)map.get("Value")); 
		    			}
			        }
			        builderSingle.setNegativeButton("cancel",  
			        		new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		                dialog.dismiss();
		            }
		        });
			       	
		            builderSingle.setAdapter(arrayAdapter,    
		                    new DialogInterface.OnClickListener() {@Override
		                        public void onClick(DialogInterface dialog, int which) {
		                        String strName = arrayAdapter.getItem(which);
		                        // ACTION_CALL places the call straight away instead of opening the
		                        // dialer with the number filled in.
		                        Intent callIntent = new Intent(Intent.ACTION_CALL);
		                        callIntent.setData(Uri.parse("tel:"+strName));
		                        context.startActivity(callIntent);
		                        }
		            });

		            builderSingle.show();
				}
		
			});
			
			holder.bAction3.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A non-null latitude is taken to mean the task has a location. Both
					// coordinates are parsed as doubles for GoogleMapActivity; one that does not
					// parse counts as no location.
					try {
					if(item.getLatitude() != null) {
					Intent mapIntent = new Intent(context, GoogleMapActivity.class);
					mapIntent.putExtra("latitude", Double.parseDouble(item.getLatitude()));
					mapIntent.putExtra("longitude", Double.parseDouble(item.getLongitude()));
		            context.startActivity(mapIntent); 
		            } else {
		            	Toast.makeText(context,"Unable to locate",Toast.LENGTH_SHORT).show();
		            }
					} catch (NumberFormatException | NullPointerException e) {
		            	Toast.makeText(context,"Unable to locate",Toast.LENGTH_SHORT).show();
					}

				}
			});
		return convertView;
	}
}
