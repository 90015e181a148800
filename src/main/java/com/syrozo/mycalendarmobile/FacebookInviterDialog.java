/*
 * Shows the Facebook invite list in a dialog rather than an activity. The friend data given to the
 * constructor is handed to the fragment in onCreate, and the fragment lists only contacts with a
 * Facebook uid, sorted by name. send posts batches of at most SEND_LIMIT uids through Facebook
 * apprequests dialogs, calls itself again after each batch that invites someone, and closes once
 * the list is empty. close marks the Facebook step finished, and onStop shows the calendar and
 * queues the one-shot static onFinish.
 */
package com.syrozo.mycalendarmobile;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookInviterDialog extends InviterDialog<CalendarContact> {
    /**
     * Most uids placed in one apprequests dialog.
     */
    public static final int SEND_LIMIT = 50;

    protected static Runnable onFinish = null;
    public static void onFinished(Runnable toRun){
        onFinish = toRun;
    }

    @Override
    public void close(){
        super.close();
        // Closing records the Facebook step as completed and the account status as invites
        // finished.
        MyCalendarActivity.setFacebookStepCompleted(true);
        MyCalendarActivity.getMyCalendar().updateCreateAccountStatus(MyCalendarActivity.CREATE_ACCOUNT_STEP_FBINVITEFINISHED);
    }

    JSONArray fbData = null;
    public FacebookInviterDialog(Activity context, JSONArray fb){
        super(context);
        this.fbData = fb;
    }

    @Override
    public void onStop(){
        super.onStop();
        MyCalendarActivity.getMyCalendar().showCalendar();
        if(onFinish != null){
            // onFinish is copied and cleared before queuing, so each assigned callback is handed
            // on once.
            Runnable toRun = onFinish;
            onFinish = null;
            MyCalendarActivity.getMyCalendar().runOnResume(toRun);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // preload the data...
        if(fragment instanceof FacebookInviterFragment){
            ((FacebookInviterFragment)fragment).fbData = fbData;
        }

        MyCalendarActivity.getMyCalendar().updateCreateAccountStatus(MyCalendarActivity.CREATE_ACCOUNT_STEP_FBINVITEPAGESHOWN);
    }


    @Override
    public InviterFragment<CalendarContact> createFragment(){
        return(new FacebookInviterFragment());
    }

    public static class FacebookInviterFragment extends InviterFragment<CalendarContact>{

        protected JSONArray fbData = null;

        @Override
        public Loader<ArrayList<CalendarContact>> onCreateLoader(int id, Bundle args) {
            if(fbData != null){
                return(new FacebookInviterLoader(getActivity(), fbData));
            }
            else{
                return(new CalendarLoader(getActivity()));
            }
        }

        @Override
        public void onLoadFinished(Loader<ArrayList<CalendarContact>> loader, ArrayList<CalendarContact> data) {
            ArrayList<CalendarContact> filteredData = new ArrayList<CalendarContact>();
            // Only contacts with fb_uid are kept. Sorting is by name ignoring case, with null
            // names treated as empty.
            for(int i=0;i<data.size(); ++i){
                CalendarContact c_contact =data.get(i);
                if(c_contact.fb_uid != null){
                    filteredData.add(c_contact);
                }
            }
            Collections.sort(filteredData, new Comparator<CalendarContact>(){
                public int compare(CalendarContact o1, CalendarContact o2) {

                    String nm1 = o1.getName();
                    if(nm1 == null)nm1="";
                    String nm2 = o2.getName();
                    if(nm2 == null)nm2="";
                    return nm1.compareToIgnoreCase(nm2);
                }

            });

            super.onLoadFinished(loader, filteredData);
        }


        @Override
        public int getLayout() 							{return(R.layout.contact_list_item);}

        @Override
        public String[] getLayoutFrom() 				{return(ContactsActivity.CONTACTS_SUMMARY_PROJECTION);}

        @Override
        public int[] getLayoutTo() 						{return(ContactsActivity.CONTACTS_VIEW_TARGET);}

        @Override
        public String getLayoutFromTextField() 		{return("name");}

        @Override
        public Object getValue(CalendarContact contact, String key){
            return(contact.getValue(key));
        }

        @Override
        public boolean isSelectable(CalendarContact contact){
            return(contact.allowsSelection());
        }

    }

    @Override
    public String getFragmentTag(){
        return("facebookInviterFragment");
    }

    @Override
    public void trackAttempted(ArrayList<CalendarContact> i_contacts){
        // no tracking for facebook yet...
    }

    @Override
    public void send(final ArrayList<CalendarContact> contacts) {
        // An empty list closes the dialog, which ends the chain of batches.
        if(contacts.size() > 0){
            Bundle params = new Bundle();

            JSONObject data = new JSONObject();
            try{
                data.putOpt("type", "invite");
            }catch(JSONException e){e.printStackTrace();}
            try{
                data.putOpt("version", "new");
            }catch(JSONException e){e.printStackTrace();}

            params.putBoolean("new_style_message", true);
            // The message is the translated birthday prompt rather than a config value.
            params.putCharSequence("message", MyCalendarActivity.translate(R.string.want_to_add_your_birthday));
            params.putString("data", data.toString());

            // Clearing the subList view removes the batch from contacts, so each recursive send
            // starts at the next batch.
            List<CalendarContact> splice = contacts.subList(0, Math.min(contacts.size(),SEND_LIMIT));

            ArrayList<String> uids = new ArrayList<String>();
            for(int i=0; i< splice.size(); ++i){
                if(splice.get(i).fb_uid != null)uids.add(splice.get(i).fb_uid);
            }
            splice.clear();

            params.putString("to", TextUtils.join(",",uids));

            MyCalendarActivity.getFacebook().dialog(getOwnerActivity(), "apprequests", params, new Facebook.DialogListener(){

                public void onFacebookError(FacebookError e) {
                }

                public void onError(DialogError e) {
                }

                public void onComplete(Bundle values) {
                    String request = null;
                    ArrayList<String> to_ids = new ArrayList<String>();

                    // Recipients come from keys to[0], to[1] and so on until the first missing
                    // index.
                    if(values != null && values.containsKey("request")){
                        request = values.getString("request");
                        for(int i=0; values.containsKey("to["+i+"]");++i){
                            String to_id = values.getString("to["+i+"]");
                            if(to_id!=null)to_ids.add(to_id);
                        }
                    }
                    // When nobody was invited the chain stops here: the remaining contacts stay in
                    // the list and the dialog is not closed.
                    if(request == null || to_ids.size() <= 0){
                        // no one was invited...
                        return;
                    }
                    else{
                        invitesAttempted += to_ids.size();
                        ArrayList<String> request_ids = new ArrayList<String>();
                        for(int i=0; i<to_ids.size();++i){
                            // Request ids take the form request_uid, e.g. R and A give R_A.
                            request_ids.add(request+"_"+to_ids.get(i));
                            FacebookInviterLoader.sentRequest(to_ids.get(i));
                        }
                        FacebookInviterLoader.saveImportData();
                        MyCalendarActivity.getMyCalendar().sentFBRequests(request_ids);

                        // Sends the next batch from the shortened list.
                        send(contacts);

                    }
                }

                public void onCancel() {
                }});
        }
        else{
            close();
        }
    }

    @Override
    public void confirmSend(final ArrayList<CalendarContact> contacts, final Runnable onConfirm) {
        // There is no email step here, so sending starts at once.
        onConfirm.run();
    }

    @Override
    public void onNoneSelected() {
        MyCalendarActivity.getMyCalendar().showAlert(getOwnerActivity(),
                MyCalendarActivity.translate(R.string.havent_selected_anyone),
                MyCalendarActivity.translate(R.string.select_some_contacts), false, null);
    }

    @Override
    public String getDescription() {
        return(MyCalendarActivity.translate(R.string.facebook_inviter_description));
    }
}
