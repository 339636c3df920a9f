/*
 * Lists the attendance days of one course, identified by the COURSECOPOID extra, and opens screens
 * that act on a chosen day. One WSMSoap listener handles every reply. A successful reply whose CMD
 * field equals "102" shows "Done" and re-queries when OK is pressed; any other success rebuilds
 * the list through MyListAdapter. Tapping a row opens StartNFCActivity and finishes this screen. A
 * long press or the row's info icon opens onItemMore, which offers edit (AddDayActivity, request
 * 2), delete, or list students. The options menu adds a day or reloads. A ProgressDialog is shown
 * from onInit until the reply completes or is cancelled.
 */
package com.privatia.umsattendance;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DayActivity extends AppCompatActivity {


    /**
     * Set from the intent extra and sent with every day query and every screen opened from here.
     * It stays "" when the intent carries no extras.
     */
    String xCOURSECOPOID="";
    String COURSEDESC="";
    /**
     * These hold the row last picked in onItemMore, and the menu actions read them after the
     * dialog closes. They always reflect the most recent row passed to onItemMore.
     */
    String xRowID="";
    String xRowdesc="";
    private UserInfo userinfo;
    private WSMSoap soap;
    private View mFormView;
    private ProgressDialog progressBar;


    private ListView list;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_day);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayUseLogoEnabled(true);
        ab.setDisplayShowHomeEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();
        userinfo = new UserInfo();
        Intent intent = getIntent();

        if (extras != null) {
            // Unlike CourseListActivity, the "userinfo" extra is used as returned, with no
            // fallback.
            userinfo = (UserInfo) intent.getSerializableExtra("userinfo");
            COURSEDESC = intent.getStringExtra("COURSEDESC");
            xCOURSECOPOID = intent.getStringExtra("COURSECOPOID");
        }
        TextView Hdr = findViewById(R.id.tv_description);
        Hdr.setText(COURSEDESC);
        progressBar = new ProgressDialog(DayActivity.this) ;
        progressBar.setMessage("In Progress...");
        progressBar.dismiss();

        mFormView = findViewById(R.id.Main_form);
        list = findViewById(R.id.list);

        soap = new WSMSoap();
        soap.setListener(new WSMSoap.IAsyncFetchListener() {
            @Override
            public void onInit() {
               progressBar.show();
            }

            @Override
            public void onComplete(String xmlString) {
                final AlertDialog dialog = new AlertDialog.Builder(DayActivity.this).create();
                dialog.setCancelable(false);
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                String errormsg = "";
                if (xmlString.length() == 0) {
                    errormsg = soap.errormsg;
                } else {
                    String str = soap.GetValue("#+F1#", "#-F1#", xmlString);
                    // The CMD field is read next to the status, and it decides below whether the
                    // reply is a command acknowledgement or a day list.
                    String cmd = soap.GetValue("[+F:CMD]", "[-F:CMD]", xmlString);
                    if (str.indexOf("SUCCESS") >= 0) {
                        // With CMD "102" the handler returns here, so the list below is not
                        // rebuilt. Pressing OK sends a new day query, and its reply rebuilds the
                        // list.
                        if (cmd.equalsIgnoreCase("102")){
                            new AlertDialog.Builder(DayActivity.this)
                                    .setMessage("Done")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                           soap.AppCourseCOPO_Att_Day(userinfo,xCOURSECOPOID);
                                        }
                                     }).show();
                            return;
                        }

                        String rw = soap.GetValue("[+ROW]", "[-ROW]", xmlString);
                        int nbrRW = 0;
                        try {
                            // A missing or non-numeric count leaves nbrRW at 0. An empty adapter
                            // is still set, unlike CourseListActivity, so the list ends up blank.
                            nbrRW = Integer.parseInt(rw);
                        } catch (NumberFormatException nfe) {
                        }

                        List<Map<String, String>> contacts = new ArrayList<>();
                        for (int i = 1; i <= nbrRW; i++) {
                            Map<String, String> data = new HashMap<>(2);
                            // Each row map carries seq, label1 to label3 and ATT_DAYID. For i = 3
                            // the seq value is the text between "[+F3:SEQ]" and "[-F3:SEQ]".
                            data.put("seq", soap.GetValue("[+F" + i + ":SEQ]", "[-F" + i + ":SEQ]", xmlString));
                            data.put("label1", soap.GetValue("[+F" + i + ":DESCRIPTION]", "[-F" + i + ":DESCRIPTION]", xmlString));
                            data.put("label2", soap.GetValue("[+F" + i + ":DESCRIPTION2]", "[-F" + i + ":DESCRIPTION2]", xmlString));
                            data.put("label3", soap.GetValue("[+F" + i + ":DESCRIPTION3]", "[-F" + i + ":DESCRIPTION3]", xmlString));
                            data.put("ATT_DAYID", soap.GetValue("[+F" + i + ":COURSECOPO_ATT_DAYID]", "[-F" + i + ":COURSECOPO_ATT_DAYID]", xmlString));
                            contacts.add(data);
                        }
                        MyListAdapter adapter =   new MyListAdapter(contacts);
                        list.setAdapter(adapter);
                    } else {
                        dialog.setMessage(str);
                        dialog.show();
                    }
                }

                if (errormsg.length() > 0) {
                    dialog.setCancelable(false);
                    dialog.setTitle("Error");
                    dialog.setMessage(errormsg);
                    dialog.show();
                }
                // Reached on every path except the early return for CMD "102".
                progressBar.dismiss();
            }

            @Override
            public void onError(Throwable error) {
                AlertDialog dialog = new AlertDialog.Builder(DayActivity.this).create();
                dialog.setCancelable(false);
                dialog.setTitle("System Error");
                dialog.setMessage(error.toString());
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }

            @Override
            public void onCancelled() {
                progressBar.dismiss();
            }
        });
        // The first day query for the course. Its reply fills the list through the listener above.
        soap.AppCourseCOPO_Att_Day(userinfo,xCOURSECOPOID);
                list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View view,
                                           final int position, long itemId) {

                // Returning true marks the long press as consumed, so the item click listener does
                // not also fire.
                onItemMore(position);
                return true;
            }
        });


        // ListView Item Click Listener


        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {

                Map row = (Map) list.getItemAtPosition(position);

                String str = (String) row.get("label1");
                String COURSECOPO_ATT_DAYID = (String) row.get("ATT_DAYID");


                if (v.getId()==R.id.item_info){
                    Snackbar.make(v, "Release date " , Snackbar.LENGTH_LONG)
                            .setAction("No action", null).show();
                } else {
                    // This activity finishes before StartNFCActivity starts, so going back from
                    // there does not return to this list.
                    finish();
                    userinfo.setCurrentForm("DAY");
                    Intent intent = new Intent(v.getContext(), StartNFCActivity.class);
                    intent.putExtra("userinfo", userinfo);
                    intent.putExtra("COURSEDESC", COURSEDESC);
                    intent.putExtra("COURSECOPO_ATT_DAYDESC", str);
                    intent.putExtra("COURSECOPO_ATT_DAYID", COURSECOPO_ATT_DAYID);
                    intent.putExtra("COURSECOPOID", xCOURSECOPOID);
                    startActivity(intent);
                }
            }
        });

    }


    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        String STATUS="";
        // Request code 2 is the one the Edit action passes. If the intent or STATUS is null, the
        // exception is swallowed and the list is left as it is. Only "SAVED", ignoring case,
        // reloads.
        if (requestCode == 2) {
            try {
                STATUS = intent.getStringExtra("STATUS");
                if (STATUS.equalsIgnoreCase("SAVED")) {
                    soap.AppCourseCOPO_Att_Day(userinfo,xCOURSECOPOID);
                }
            }catch (Exception e){}

        }
    }

    @Override
    public void onBackPressed() {
        try {
            soap.cancelTask();
        } catch (Exception e) {
        }
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_day, menu);
        // Returning true lets the inflated menu_day items show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Either new-day item opens AddDayActivity in ADD mode with an empty day id and
        // description. This screen finishes first.
        if (id == R.id.action_newday || id == R.id.action_newday2) {
            finish();
            userinfo.setCurrentForm("DAY");
            Intent intent = new Intent(this, AddDayActivity.class);
            intent.putExtra("userinfo", userinfo);
            intent.putExtra("COURSEDESC", COURSEDESC);
            intent.putExtra("COURSECOPOID", xCOURSECOPOID);
            intent.putExtra("COURSECOPO_ATT_DAYDESC", "");
            intent.putExtra("COURSECOPO_ATT_DAYID", "");
            intent.putExtra("FORMMODE", "ADD");
            startActivityForResult(intent, 1);
            return true;
        }

        // Either refresh item reruns the day query for the same course. The new reply replaces the
        // adapter.
        if (id == R.id.action_refresh || id == R.id.action_refresh2) {
            soap.AppCourseCOPO_Att_Day(userinfo,xCOURSECOPOID);
            return true;
        }

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the dialog title from seq and label1: "3" and "Week 2" give "3) Week 2". Before the
     * dialog opens, the row's description and ATT_DAYID are stored in fields for the chosen action
     * to use. It always returns true.
     */
    public boolean onItemMore(final int position) {
        final CharSequence[] items = {"Edit", "Delete", "List Student"};

        Map row = (Map) list.getItemAtPosition(position);
        String title = row.get("seq") +") "+ row.get("label1");
        xRowdesc = (String) row.get("label1");
        xRowID = (String) row.get("ATT_DAYID");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // Do something with the selection
                if (item == 0) {
                    // Branch indexes follow the order of items: 0 is Edit, 1 is Delete, 2 is List
                    // Student.
                    userinfo.setCurrentForm("DAY");
                    Intent intent = new Intent(DayActivity.this, AddDayActivity.class);
                    intent.putExtra("userinfo", userinfo);
                    intent.putExtra("COURSEDESC", COURSEDESC);
                    intent.putExtra("COURSECOPO_ATT_DAYDESC", xRowdesc);
                    intent.putExtra("COURSECOPO_ATT_DAYID", xRowID);
                    intent.putExtra("COURSECOPOID", xCOURSECOPOID);
                    intent.putExtra("FORMMODE", "EDIT");
                    startActivityForResult(intent, 2);
                }

                if (item == 1) {
                    new AlertDialog.Builder(DayActivity.this)
                            .setMessage("Delete this day?")
                            .setCancelable(false)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Sends the stored day id and course id with three empty
                                    // strings and "DEL". The reply is handled by the listener set
                                    // in onCreate.
                                    soap.AppCourseCOPO_Att_day_Updt(userinfo,xRowID,xCOURSECOPOID,"","","","DEL");
                                 }
                            })
                            .setNegativeButton("No", null).
                            show();

                }

                // Opens ListStudentActivity for the stored day. This screen stays open underneath.
                if (item == 2) {
                    userinfo.setCurrentForm("DAY");
                    Intent intent = new Intent(DayActivity.this, ListStudentActivity.class);
                    intent.putExtra("userinfo", userinfo);
                    intent.putExtra("COURSEDESC", COURSEDESC);
                    intent.putExtra("COURSECOPO_ATT_DAYDESC", xRowdesc);
                    intent.putExtra("COURSECOPO_ATT_DAYID", xRowID);
                    intent.putExtra("COURSECOPOID", xCOURSECOPOID);
                    startActivity(intent);
                }
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
        return true;

    }
    /**
     * Backs the day list with the row maps from onComplete. Each row shows seq and three labels,
     * and has an info icon that opens onItemMore.
     */
    private class MyListAdapter extends BaseAdapter implements View.OnClickListener{
        List<Map<String, String>> xdata ;
        boolean[] itemChecked  ;
        @Override
        public void onClick(View v) {
            getItem((Integer) v.getTag());
            if (v.getId()==R.id.item_info){
                Snackbar.make(v, "Release date " , Snackbar.LENGTH_LONG)
                        .setAction("No action", null).show();
            }

        }
        public MyListAdapter(List<Map<String, String>> data) {
           xdata=data;
            itemChecked = new boolean[data.size()];

             }



        public int getCount()
        {
            // A null or empty list reports 0 rows, so the ListView draws nothing.
            if(xdata == null || xdata.size()==0) return 0;
            else return xdata.size();
        }

        public Object getItem(int position)
        {
            return xdata.get(position);
        }

        public long getItemId(int position)
        {
            // The row position doubles as the item id.
            return position;

        }

        public String getATT_DAYID(int position) {
            return xdata.get(position).get("ATT_DAYID");
        }

        /**
         * Caches the row's views in the row's tag, so a recycled row skips its findViewById calls.
         * ref records the position last bound.
         */
        private class ViewHolder {

            int ref;
            TextView label0;
            TextView label1;
            TextView label2;
            TextView label3;
             ImageView item_info;


        }


        public View getView(final int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;

            // Inflates only when no recycled view is offered; otherwise it reuses the holder
            // stored in the view's tag.
            if ( convertView == null ) {

                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.dayrow, null);
                holder.label0 = convertView.findViewById(R.id.label0);
                holder.label1 = convertView.findViewById(R.id.label1);
                holder.label2 = convertView.findViewById(R.id.label2);
                holder.label3 = convertView.findViewById(R.id.label3);
                holder.item_info = convertView.findViewById(R.id.item_info);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();}
                    holder.ref=position;
                Map<String, String> row =xdata.get(position) ;

                holder.label0.setText(row.get("seq")) ;
                holder.label1.setText(row.get("label1"));
                holder.label2.setText(row.get("label2"));

                holder.label3.setText(row.get("label3"));
                // A fresh listener is set on every bind, so the icon of a recycled row opens the
                // menu for its current position rather than the one it showed before.
                holder.item_info.setOnClickListener(new View.OnClickListener() {
                    @Override
                        public void onClick(View v) {
                        onItemMore(position);
                        }
                    });

              return convertView;


            }

        }

    }
