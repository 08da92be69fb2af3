/*
 * Lets the user pick one of three automatic wallpaper sources with mutually exclusive checkboxes:
 * images already saved in the LitWallz folder, a single "wall of the day" image, or a whole
 * category of images. The last two get their image URLs from the Firebase Realtime Database.
 * Checkbox state is saved in the default SharedPreferences and restored in onCreate before the
 * listeners are attached. The Set Wallpaper button reads whichever box is checked. For the two
 * remote sources it first downloads the files with an AsyncTask into folders on external storage.
 * It then asks the system live wallpaper preview to show Slideshow, WallBy or CategoriesAutoWall,
 * falling back to the generic live wallpaper chooser and then to an error toast.
 */
package com.quamevo.litwallz.autowall;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.quamevo.litwallz.R;
import com.quamevo.litwallz.prefs.AppPreferences;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class AutoWall extends AppCompatActivity {

    /**
     * Written by the "wallof" database listener in onCreate and read by the click handler and the
     * wall-of-day checkbox listener; being static it is shared by every instance in the process,
     * so a reopened screen keeps the last URL until the callback fires again.
     */
    private static String wallOfDayUrl;
    HorizontalScrollView galleryScroll;
    LinearLayout galleryLayout;
    ImageView wallOfDayImage;
    TextView emptyGalleryText,galleryHintText;
    Button setWallpaperButton;
    Button configureButton;
    Toolbar toolbar;
    /**
     * The three source choices; each listener unchecks the other two when its box is checked, so
     * at most one stays checked after a user toggle.
     */
    CheckBox wallOfDayBox,categoriesBox,galleryBox;
    /**
     * Assigned only in onCreateDialog(0) and read by WallOfDayDownloadTask.onProgressUpdate.
     */
    private ProgressDialog progressDialog;

    /**
     * The branches are tested in the order gallery, wall of day, categories, and only the first
     * checked box acts; spinnerData is a one-element array so the lambda in onCreate can pass a
     * holder whose entry this method replaces.
     */
    private void onSetWallpaperClick(SharedPreferences[] spinnerData, Spinner spinner, String[] items, SharedPreferences.Editor editor, View view) {
        try {
            // The gallery source needs no download: it hands the Slideshow component straight to
            // the system preview and closes this screen.
            if (galleryBox.isChecked()) {
                Intent intent = new Intent(
                        WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                intent.putExtra(
                        WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                        new ComponentName(this, Slideshow.class));
                startActivity(intent);
                finish();

            } else if (wallOfDayBox.isChecked()) {
                // The URL stays null until the database callback in onCreate has filled it.
                if (wallOfDayUrl == null) {
                    Toast.makeText(this, "No Wallpaper available currently", Toast.LENGTH_LONG).show();
                } else {
                    new WallOfDayDownloadTask().execute(wallOfDayUrl);
                }

            } else if (categoriesBox.isChecked()) {
                // The spinner position is stored under "spinnerValue" so onCreate can restore the
                // same category next time.
                spinnerData[0] = getSharedPreferences("spinnerdata", Activity.MODE_PRIVATE);
                // Save the spinner's state
                SharedPreferences.Editor spinnerDataEditor = spinnerData[0].edit();
                spinnerDataEditor.putInt("spinnerValue", spinner.getSelectedItemPosition());
                spinnerDataEditor.apply();
                // Empties the category folder first so only the newly chosen category's files
                // remain; the placeholder chooses none, so it keeps them. Only plain files go,
                // because File.delete fails on a non-empty subfolder.
                // The separator plus the leading "/" yields "//", which File collapses to one.
                File temp = new File(Environment.getExternalStorageDirectory() + File.separator + "/LitWallz/CATEGORIES");
                if (temp.isDirectory() && !spinner.getSelectedItem().toString().equals("Select One")) {
                    String[] children = temp.list();
                    for (int i = 0; i < children.length; i++) {
                        new File(temp, children[i]).delete();
                    }
                }
                // Position 0 is the placeholder, so this branch stops here without touching the
                // database.
                if (spinner.getSelectedItem().toString().equals("Select One")) {
                    Toast.makeText(this, "Select one Category", Toast.LENGTH_LONG).show();
                } else {
                    // items backs the adapter, so the index gives the selected name, e.g. position
                    // 5 gives "Anime", stored in the default preferences under "spinnerSelection".
                    editor.putString("spinnerSelection", items[spinner.getSelectedItemPosition()]);
                    editor.apply();
                    // The category name is used as the child key under the database root;
                    // addValueEventListener stays attached, so every later change under that key
                    // runs this callback again and starts a fresh round of downloads and delay.
                    FirebaseDatabase.getInstance().getReference().child(spinner.getSelectedItem().toString()).addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (dataSnapshot.exists()) {
                                // An indeterminate dialog covers the screen while the downloads
                                // started below run in the background.
                                ProgressDialog progress = ProgressDialog.show(AutoWall.this, "Downloading Wallpapers", "Please wait...", true);
                                progress.show();
                                // After a fixed 7000 ms, independent of how many downloads have
                                // completed, the dialog closes and the preview for
                                // CategoriesAutoWall opens; the same two-step fallback as the
                                // outer catch applies.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        progress.dismiss();
                                        try {
                                            Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                                            intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                                                    new ComponentName(getApplication(), CategoriesAutoWall.class));
                                            startActivity(intent);
                                            finish();
                                        } catch (android.content.ActivityNotFoundException ex) {
                                            try {
                                                Intent intent = new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
                                                startActivity(intent);
                                                finish();
                                            } catch (android.content.ActivityNotFoundException noChooser) {
                                                Toast.makeText(getApplication(),
                                                        getString(R.string.activity_error), Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    }
                                }, 7000);
                                // Each child's value is turned into a string URL and given its own
                                // CategoryDownloadTask; AsyncTask.execute queues these on the
                                // default serial executor, so the files arrive one after another.
                                for (DataSnapshot child : dataSnapshot.getChildren()) {
                                    String source = String.valueOf(child.getValue());
                                    Log.v("AutoWall", source);
                                    new CategoryDownloadTask().execute(source);
                                }

                            } else {
                                Toast.makeText(AutoWall.this, "No Wallpaper available currently", Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });

                }
            } else if (!categoriesBox.isChecked() && !wallOfDayBox.isChecked() && !galleryBox.isChecked()) {
                Toast.makeText(this, "Select Anyone Method !!", Toast.LENGTH_LONG).show();

            }
        } catch (android.content.ActivityNotFoundException anfe) {
            try {
                Intent intent = new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
                startActivity(intent);
                finish();
            } catch (android.content.ActivityNotFoundException noChooser) {
                Toast.makeText(this, getString(R.string.activity_error),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Opens SettingsActivity; the view argument is not used.
     */
    private void openSettings(View view) {
        startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
    }


    /**
     * Downloads one image URL into LitWallz/WallOf as "WallOF" plus the URL's extension, showing a
     * horizontal percentage dialog, then opens the preview for WallBy.
     */
    class WallOfDayDownloadTask extends AsyncTask<String, String, String> {


        protected void onPreExecute() {
            super.onPreExecute();
            // Clears the folder first so an earlier file with another extension, e.g. WallOF.png
            // before a new WallOF.jpg, does not remain beside the new one.
            File temp = new File(Environment.getExternalStorageDirectory() + File.separator + "/LitWallz/WallOf");
            if (temp.isDirectory()) {
                String[] children = temp.list();
                for (int i = 0; i < children.length; i++) {
                    new File(temp, children[i]).delete();
                }
            }
            // showDialog(0) goes through onCreateDialog, which sets progressDialog before
            // doInBackground can publish any progress.
            showDialog(0);

        }

        @Override
        protected String doInBackground(String... url) {
            int count;
            try {
                // The length is taken from the first connection, while openStream below opens a
                // second connection for the bytes.
                URL url1 = new URL(url[0]);
                URLConnection connection = url1.openConnection();
                connection.connect();
                // this will be useful so that you can show a tipical 0-100% progress bar
                int lenghtOfFile = connection.getContentLength();

                // download the file
                InputStream input = new BufferedInputStream(url1.openStream());

                String ss = url[0];
                // The extension is everything from the last dot, e.g. "sky.jpg" gives ".jpg"; with
                // no dot, substring(-1) throws StringIndexOutOfBoundsException, which the catch
                // below turns into an error result.
                String extension = ss.substring(ss.lastIndexOf("."));

                File directory_LitWallz= new File(Environment.getExternalStorageDirectory()
                        + File.separator + "/LitWallz/WallOf");
                if (!directory_LitWallz.exists()) {
                    directory_LitWallz.mkdirs();
                }


                // Output stream
                OutputStream output = new FileOutputStream(directory_LitWallz
                        + File.separator + "WallOF" + extension);

                // Copies in 1024-byte chunks until read returns -1 at end of stream.
                byte data[] = new byte[1024];

                long total = 0;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // Percentage of the reported length, e.g. 50000 of 200000 bytes gives 25;
                    // total is a long, so total * 100 does not overflow for large files.
                    publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                    output.write(data, 0, count);
                }

                // flushing output
                output.flush();
                removeDialog(0);
                // closing streams
                output.close();
                input.close();

            } catch (Exception e) {
                // The exception text is returned as a non-null result, which makes onPostExecute
                // show the error toast instead of opening the preview.
                Log.e("Error: ", e.getMessage());
                return e.toString();
            }

            return null;
        }


        /**
         * Runs on the UI thread; the percentage arrives as a string and is parsed back to an int
         * for the dialog.
         */
        protected void onProgressUpdate(String... progress) {
            progressDialog.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected void onPostExecute(String error) {
            // doInBackground returns null only once the file is written; after a caught failure
            // the error toast shows instead of the picker.
            removeDialog(0);
            if (error != null) {
                Toast.makeText(getApplication(), getString(R.string.activity_error), Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                        new ComponentName(getApplication(), WallBy.class));
                startActivity(intent);
                finish();
            } catch (android.content.ActivityNotFoundException ex) {
                try {
                    Intent intent = new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
                    startActivity(intent);
                    finish();
                } catch (android.content.ActivityNotFoundException noChooser) {
                    Toast.makeText(getApplication(),
                            getString(R.string.activity_error), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Same copy loop as WallOfDayDownloadTask, but it writes into LitWallz/CATEGORIES under the
     * URL's own file name and shows nothing; failures are only logged and the result is null in
     * every case.
     */
    class CategoryDownloadTask extends AsyncTask<String, String, String> {

        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... url) {
            int count;
            try {
                URL url1 = new URL(url[0]);
                URLConnection connection = url1.openConnection();
                connection.connect();
                // this will be useful so that you can show a tipical 0-100% progress bar
                int lenghtOfFile = connection.getContentLength();

                // download the file
                InputStream input = new BufferedInputStream(url1.openStream());

                String ss = url[0];
                String extension = ss.substring(ss.lastIndexOf("."));

                File directory_LitWallz= new File(Environment.getExternalStorageDirectory()
                        + File.separator + "/LitWallz/CATEGORIES");
                if (!directory_LitWallz.exists()) {
                    directory_LitWallz.mkdirs();
                }


                // getting file name
                String fileName = url[0].substring(url[0].lastIndexOf('/') + 1);
                // Output stream
                OutputStream output = new FileOutputStream(directory_LitWallz
                        + File.separator + fileName);

                byte data[] = new byte[1024];

                long total = 0;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // Progress is published here, but onProgressUpdate below does nothing with it.
                    publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                    output.write(data, 0, count);
                }

                // flushing output
                output.flush();
                // closing streams
                output.close();
                input.close();

            } catch (Exception e) {
                Log.e("Error: ", e.getMessage());
            }

            return null;
        }


        protected void onProgressUpdate(String... progress) {
        }

        @Override
        protected void onPostExecute(String unused) {
        }
    }

    /**
     * Picks the downscale factor from the smaller side of the image: for a portrait 1080x1920
     * image and a 300x500 target, height 1920 > 500 and width is not greater than height, so it
     * returns round(1080 / 300) = round(3.6) = 4.
     */
    public int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
    {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        // When neither side exceeds the target the factor stays 1, which decodes at full size.
        if (height > reqHeight || width > reqWidth)
        {
            if (width > height)
            {
                inSampleSize = Math.round((float) height / (float) reqHeight);
            } else
            {
                inSampleSize = Math.round((float) width / (float) reqWidth);
            }
        }
        return inSampleSize;
    }

    /**
     * Runtime permission checks exist only from API 23 (M); both storage permissions are requested
     * together, with request code 5, if either is missing.
     */
    protected void requestStoragePermissions() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                        || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]   {
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            5); //ask your permission here
                }
            }

        } catch (Exception e) {
            Log.e("AutoWall", "Got exception ", e);
        }
    }
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }
    /**
     * Two-pass decode: the first pass with inJustDecodeBounds fills only outWidth and outHeight
     * without allocating pixels, then the second pass decodes with the computed inSampleSize.
     */
    public Bitmap decodeSampledBitmap(String src, int requireWidth, int requireHeight)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(src, options);
        options.inSampleSize = calculateSampleSize(options, requireWidth, requireHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(src, options);

    }

    /**
     * Builds a 300x500 px gallery cell for one image file: a tap shows the file path, and a long
     * press offers to delete the file.
     */
    View createThumbnail(final String path){
        Bitmap bitmap = decodeSampledBitmap(path, 300, 500);
        LinearLayout layout = new LinearLayout(getApplicationContext());
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(300, 500);
        layout.setLayoutParams(layoutParams);
        layout.setGravity(Gravity.CENTER);

        ImageView imageView = new ImageView(getApplicationContext());
        ViewGroup.LayoutParams imageViewParams = new ViewGroup.LayoutParams(300, 500);
        imageView
                .setLayoutParams(imageViewParams);
        imageView.setImageBitmap(bitmap);


        imageView.setOnClickListener( new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                Toast.makeText(AutoWall.this, path, Toast.LENGTH_LONG).show();
            }});

        imageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Snackbar snackbar = Snackbar
                        .make(v, "Delete Wallpaper?", Snackbar.LENGTH_LONG)
                        .setAction("DELETE", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // A successful delete restarts this activity with its own intent
                                // and no transition animation, so the gallery is rebuilt from what
                                // remains on disk.
                                File file = new File(path);

                                if(file.exists()){
                                    if(file.delete()){
                                        System.out.println("file Deleted :" + path);
                                        finish();
                                        overridePendingTransition(0, 0);
                                        startActivity(getIntent());
                                        overridePendingTransition(0, 0);
                                    } else {
                                        System.out.println("file not Deleted try again:" + path);
                                    }
                                }
                                Snackbar resultSnackbar = Snackbar
                                        .make(view, file.exists() ? "Image not Deleted, try again!" : "Image Deleted!",Snackbar.LENGTH_SHORT);
                                TextView textView = (TextView) resultSnackbar.getView()
                                        .findViewById(R.id.snackbar_text);
                                textView.setTextColor(Color.WHITE);
                                resultSnackbar.show();}
                        });
                snackbar.setActionTextColor(Color.RED);
                TextView textView = (TextView) snackbar.getView()
                        .findViewById(R.id.snackbar_text);
                textView.setTextColor(Color.WHITE);
                snackbar.show();
                // Returns false, leaving the long press unconsumed by this listener.
                return false;}});
        layout.addView(imageView);
        return layout;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Everything in onCreate runs inside one try, so any exception is logged and the screen
        // stays as far as it was built.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.autowall);
            emptyGalleryText = (TextView) findViewById(R.id.textView6);

            Window window = this.getWindow();


            // clear FLAG_TRANSLUCENT_STATUS flag:
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                // add FLAG_DRAWS_SYSTEM_BACKGROUNDS flag to the window
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                // finally change the color
                window.setStatusBarColor(Color.TRANSPARENT);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.bgMain));
            }
            String darkmode = new AppPreferences(this).getNightMode();

            // "on" lays content out behind the status bar; "off" also sets the light status bar
            // flag, which gives dark status icons; any other value leaves the flags unchanged.
            switch (darkmode) {
                case "on":
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

                    break;
                case "off":
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                    break;
            }

            if(getSupportActionBar()!=null)
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            toolbar = (Toolbar) findViewById(R.id.toolbar);

            wallOfDayBox = (CheckBox) findViewById(R.id.checkBox);
            categoriesBox = (CheckBox) findViewById(R.id.checkBox2);
            galleryHintText = (TextView) findViewById(R.id.txt);
            galleryBox = (CheckBox) findViewById(R.id.checkBox3);
            // Index 0 is the placeholder; every other name is also used as a database key by the
            // categories branch.
            final String[] items = new String[] { "Select One", "Premium", "Abstract", "Amoled", "Aminal & Birds", "Anime", "Architecture",
                    "Beaches", "Bikes", "Cartoon", "Cars", "City", "Dope", "Games", "Girl", "Gradient", "Minimal",
                    "Roads", "Technology", "Notch/PunchHole Walls", "Typography", "Desktop Walpapers" };

            final Spinner spinner = (Spinner) findViewById(R.id.spinner);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                    R.layout.spinner, items);

            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            // Held in a one-element array so the lambda below can capture it and the click handler
            // can replace its entry.
            final SharedPreferences[] spinnerData = {getSharedPreferences("spinnerdata", Activity.MODE_PRIVATE)};
            // Restores the last saved position, defaulting to 0, the placeholder.
            spinner.setSelection(spinnerData[0].getInt("spinnerValue", 0));
            // Hidden until their source (categories, gallery) is restored or toggled.
            spinner.setVisibility(View.GONE);
            galleryHintText.setVisibility(View.GONE);
            toolbar.setTitle("Auto Wallpaper Changer");
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            //restoring
            final SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(this);
            final SharedPreferences.Editor editor = prefs.edit();

            // Restoring runs before the listeners below are attached, so these setChecked calls
            // write nothing back to preferences; when none of the three keys exists yet, the
            // gallery source is the default.
            if (prefs.contains("checked") || prefs.contains("checked2") || prefs.contains("checked3")) {
                if (prefs.contains("checked") && prefs.getBoolean("checked", false)) {
                    wallOfDayBox.setChecked(true);
                    galleryBox.setChecked(false);
                } else {
                    wallOfDayBox.setChecked(false);
                }
                if (prefs.contains("checked2") && prefs.getBoolean("checked2", false)) {
                    categoriesBox.setChecked(true);
                    galleryBox.setChecked(false);
                    spinner.setVisibility(View.VISIBLE);
                } else {
                    categoriesBox.setChecked(false);
                }

                if (prefs.contains("checked3") && prefs.getBoolean("checked3", false)) {
                    galleryBox.setChecked(true);
                    galleryHintText.setVisibility(View.VISIBLE);
                } else {
                    galleryBox.setChecked(false);
                }
            } else {
                galleryBox.setChecked(true);
            }



            // The listeners read galleryScroll and wallOfDayImage, which are assigned further
            // down; they run only on toggles after onCreate has finished.
            wallOfDayBox
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                                     boolean isChecked) {

                            // Unchecking the other boxes fires their own listeners, which store
                            // false under their keys, so only this box's key stays true.
                            if(isChecked) {
                                categoriesBox.setChecked(false);
                                galleryBox.setChecked(false);
                            }

                            if (wallOfDayBox.isChecked()) {
                                wallOfDayImage.setVisibility(View.VISIBLE);
                                RequestCreator requestCreator = Picasso.get().load(wallOfDayUrl);
                                requestCreator.placeholder(getApplicationContext().getResources().getDrawable(R.drawable.placeholder));
                                requestCreator.into(wallOfDayImage,
                                        new Callback() {

                                            @Override
                                            public void onError(Exception e) {
                                            }
                                            @Override
                                            public void onSuccess() {
                                            }
                                        });

                                // The editor is shared by all three listeners and the click
                                // handler, and each change is applied straight away.
                                editor.putBoolean("checked", true);

                            } else {
                                wallOfDayImage.setVisibility(View.GONE);
                                editor.putBoolean("checked", false);
                            }
                            editor.apply();
                        }
                    });

            categoriesBox
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                                     boolean isChecked) {
                            // The spinner is shown on any change, including when the box is
                            // unchecked.
                            spinner.setVisibility(View.VISIBLE);
                            if(isChecked) {
                                wallOfDayBox.setChecked(false);
                                galleryBox.setChecked(false);
                            }

                            editor.putBoolean("checked2", categoriesBox.isChecked());
                            editor.apply();
                        }
                    });

            galleryBox
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                                     boolean isChecked) {

                            // The hint is shown on any change, while the scroll view follows the
                            // checked state below.
                            galleryHintText.setVisibility(View.VISIBLE);
                            if(isChecked) {
                                categoriesBox.setChecked(false);
                                wallOfDayBox.setChecked(false);
                            }
                            if (galleryBox.isChecked()){
                                galleryScroll.setVisibility(View.VISIBLE);
                                editor.putBoolean("checked3", true);
                            }else {
                                galleryScroll.setVisibility(View.GONE);
                                editor.putBoolean("checked3", false);
                            }
                            editor.apply();
                        }
                    });

            galleryLayout = (LinearLayout) findViewById(R.id.mygallery);
            galleryScroll = (HorizontalScrollView) findViewById(R.id.horizontal_scroll_view);
            wallOfDayImage = (ImageView) findViewById(R.id.wallpaper_of_the_day);

            //db
            FirebaseDatabase.getInstance().getReference().child("wallof").addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {
                        Log.d("---->>", dataSnapshot.getValue().toString());
                        wallOfDayUrl = dataSnapshot.getValue().toString();
                        RequestCreator requestCreator = Picasso.get().load(wallOfDayUrl);
                        requestCreator.placeholder(getApplicationContext().getResources().getDrawable(R.drawable.placeholder));
                        requestCreator.into(wallOfDayImage,
                                new Callback() {

                                    @Override
                                    public void onError(Exception e) {
                                    }
                                    @Override
                                    public void onSuccess() {
                                    }
                                });
                    }
                    else{
                        Toast.makeText(getApplication(),
                                "No Wallpaper available currently", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });



                // Sets initial visibility from the restored state, because the listeners that
                // normally do this were not attached when the boxes were restored.
                if (galleryBox.isChecked()) {
                    galleryScroll.setVisibility(View.VISIBLE);
                } else{
                    galleryScroll.setVisibility(View.GONE);
                }

                if (wallOfDayBox.isChecked()) {
                    wallOfDayImage.setVisibility(View.VISIBLE);
                } else{
                    wallOfDayImage.setVisibility(View.GONE);
                }

            // Only the top level of LitWallz is listed; the WallOf and CATEGORIES subfolders are
            // skipped because their names lack the image endings.
            String path = Environment.getExternalStorageDirectory().toString()+"/LitWallz";
            File directory = new File(path);
            File[] files = directory.listFiles();

            // listFiles() gives null when the folder does not exist yet
            if (files == null || files.length ==0 ){
                emptyGalleryText.setVisibility(View.VISIBLE);}
            else {
                emptyGalleryText.setVisibility(View.GONE);

                for (int i = 0; i < files.length; i++)
                {

                    // The suffix test is case-sensitive, so a name ending in ".JPG" gets no
                    // thumbnail.
                    if(files[i].getName().endsWith(".jpeg") || files[i].getName().endsWith(".png") ||
                            files[i].getName().endsWith(".gif") || files[i].getName().endsWith(".jpg")) {
                        galleryLayout.addView(createThumbnail(files[i].getAbsolutePath()));
                    }
                }
            }

                    setWallpaperButton = (Button) findViewById(R.id.btnSetWallpaper);
                    // The click handler receives the spinner, its item array, the holder and the
                    // shared editor created above.
                    setWallpaperButton.setOnClickListener(view -> onSetWallpaperClick(spinnerData,spinner,items,editor,view));

                    configureButton = (Button) findViewById(R.id.btnConfigure);
                    configureButton.setOnClickListener(view -> openSettings(view));


            // Asked last, after the gallery has already been read from storage.
            requestStoragePermissions();
        } catch (Exception e) {
            Log.e("AutoWall", "Got exception ", e);
        }
    }
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 0:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage("Downloading Wall of the Day");

                progressDialog.setIndeterminate(false);
                progressDialog.setMax(100);
                progressDialog
                        .setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setCancelable(true);
                progressDialog.show();
                return progressDialog;
            default:
                return null;
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The toolbar's up arrow acts as back, so it gets the same slide transition.
            case android.R.id.home:
                onBackPressed();
                return true;

        }

        return super.onOptionsItemSelected(item);
    }


}
