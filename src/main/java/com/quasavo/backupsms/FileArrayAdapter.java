/*
 * Fills R.layout.file_listitem rows from a list of File entries, showing the name, the
 * modification time and the size. Directories are shown with brackets around their name, the
 * folder label and an empty size.
 */
package com.quasavo.backupsms;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class FileArrayAdapter extends ArrayAdapter {

    private Context context;

    public FileArrayAdapter(Context context, int textViewResourceId,
                            ArrayList<File> files) {
        super(context, textViewResourceId, files);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused, and a new row is inflated only when none is given.
        View view = convertView;
        if (view == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.file_listitem, null);
        }

        final File item = (File) getItem(position);
        // A null entry returns the row untouched, so a recycled row keeps its earlier text.
        if (item == null)
            return view;

        TextView itemView = (TextView) view.findViewById(R.id.filename);
        if (itemView != null) {
            if (item.isDirectory()) {
                itemView.setText(String.format("[%s]", item.getName()));
            } else {
                itemView.setText(item.getName());
            }
        }

        itemView = (TextView) view.findViewById(R.id.filemodified);
        if (itemView != null) {
            if (item.isDirectory()) {
                itemView.setText(context.getString(R.string.folder));
            } else {
                Date date = new Date(item.lastModified());
                itemView.setText(date.toLocaleString());
            }
        }

        itemView = (TextView) view.findViewById(R.id.filesize);
        if (itemView != null) {
            if (item.isDirectory()) {
                itemView.setText("");
            } else {
                // The byte length is divided by 1000 with integer division before formatting, so a
                // 2,500-byte file passes 2 and a file under 1,000 bytes passes 0.
                itemView.setText(CommonUtil.storage2String(item.length() / 1000));
            }
        }

        return view;
    }

}
