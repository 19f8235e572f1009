/*
 * Shows the font files kept in the app's external "fonts" directory and lets the user remove one
 * through a popup menu on its row, or copy one in from a content picker. fontFiles holds the
 * sorted names that the adapter reads. Each change to the directory calls populateFontFilesList
 * and then notifies the adapter, so the rows always reflect the directory. onMenuCopyInFont opens
 * the picker, and its result arrives in onActivityResult, where it is matched by request code.
 */
package com.drararo.omber.android;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drararo.omber.R;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FontsActivity extends AppCompatActivity {
    /**
     * Lets onActivityResult tell the picker's result apart from other results.
     */
    static final int COPY_IN_FONT_DIALOG_REQUEST_CODE = 7;
    RecyclerView listWidget;
    File fontsDir;
    /**
     * Starts empty so that the adapter is never backed by null; populateFontFilesList replaces the
     * list instead of changing it.
     */
    List<String> fontFiles = Arrays.asList();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fonts);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        fontsDir = new File(getExternalFilesDir(null), "fonts");
        // Must run before the adapter is set so that the first layout shows the files.
        populateFontFilesList();

        listWidget = findViewById(R.id.rvFontList);
        listWidget.setLayoutManager(new LinearLayoutManager(this));
        listWidget.setAdapter(new RecyclerView.Adapter() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.font_row_item, parent, false);
                // The holder has no fields of its own, so each bind looks up its views again.
                return new RecyclerView.ViewHolder(view) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                TextView textWidget = holder.itemView.findViewById(R.id.font_row_item_text);
                textWidget.setText(fontFiles.get(position));
                ImageButton moreButton = holder.itemView.findViewById(R.id.font_row_item_more);
                // Holders are recycled, so the listener is set again on every bind.
                moreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PopupMenu popupMenu = new PopupMenu(FontsActivity.this, moreButton);
                        popupMenu.inflate(R.menu.font_item_menu);
                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                if (item.getItemId() == R.id.font_row_item_menu_remove) {
                                    // The position is read at click time rather than at bind time,
                                    // because the list may have changed in between.
                                    File oldFontFile = new File(fontsDir, fontFiles.get(holder.getAbsoluteAdapterPosition()));
                                    // The delete result is not checked; the list is rebuilt from
                                    // the directory, so a file that was not removed keeps its row.
                                    oldFontFile.delete();
                                    populateFontFilesList();
                                    listWidget.getAdapter().notifyDataSetChanged();
                                    return true;
                                }
                                return false;
                            }
                        });
                        popupMenu.show();
                    }
                });
            }

            @Override
            public int getItemCount() {
                return fontFiles.size();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.manage_fonts_menu, menu);
        // Returning true makes the menu visible.
        return true;
    }

    public void onMenuCopyInFont(MenuItem item) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Every MIME type is accepted; the file name alone decides the extension below.
        intent.setType("*/*");
        startActivityForResult(intent, COPY_IN_FONT_DIALOG_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == COPY_IN_FONT_DIALOG_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            Uri uri = data.getData();
            String type = getContentResolver().getType(uri);
            // Stays empty when the provider gives no display name, so the copy gets only an
            // extension as its name part.
            String fileName = "";
            // Query the metadata of the URI for the file name
            try (Cursor cursor = getContentResolver().query(uri, null, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (index >= 0 && !cursor.isNull(index)) {
                        fileName = cursor.getString(index);
                    }
                }
            }
            // Keep only the last path segment so the file cannot land outside the fonts dir.
            if (fileName != null) {
                fileName = new File(fileName).getName();
            }
            try (InputStream forRead = getContentResolver().openInputStream(uri)) {
                byte[] fontData = FileManagement.readInputStream(forRead);
                String extension = ".ttf";
                // The check is case sensitive. "Serif.otf" becomes base "Serif" with ".otf", while
                // "Serif.OTF" keeps its whole name and gets ".ttf"; every extension checked is 4
                // characters long, which the substring relies on.
                if (fileName.endsWith(".otf") || fileName.endsWith(".ttf") || fileName.endsWith(".ttc")) {
                    // If we know the file extension, then trim; otherwise
                    // just fall through to the ".ttf" handling.
                    if (fileName.endsWith(".otf")) {
                        extension = ".otf";
                    } else if (fileName.endsWith(".ttc")) {
                        extension = ".ttc";
                    }
                    fileName = fileName.substring(0, fileName.length() - 4);
                }
                // Put file in fonts dir, uniquifying it if necessary.
                String filePath = FileManagement.findUniqueVariation(fontsDir.getPath() + File.separator + fileName, "-", extension);
                FileManagement.writeFile(new File(filePath), fontData);
                populateFontFilesList();
                listWidget.getAdapter().notifyDataSetChanged();
            } catch (IOException e) {
                // On failure nothing is written and the list is not refreshed.
                e.printStackTrace();
            }
        }
    }

    void populateFontFilesList() {
        List<String> result = new ArrayList<>();
        // A missing fonts directory makes listFiles return null, which gives an empty list.
        File[] fontFiles = fontsDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".ttf") || name.endsWith(".otf") || name.endsWith(".ttc");
            }
        });
        if (fontFiles != null) {
            for (File f : fontFiles) {
                result.add(f.getName());
            }
        }
        this.fontFiles = result;
        // Sorting after the assignment still works, since the field refers to this same list
        // object.
        Collections.sort(result);
    }
}
