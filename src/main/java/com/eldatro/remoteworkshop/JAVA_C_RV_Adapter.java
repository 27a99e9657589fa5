package com.eldatro.remoteworkshop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The list of both screens. In "scan" mode a row is a paired device (icon, name, MAC); in "dtc"
 * mode it is a fault code (icon, code, hint). The lists are the callers' own: they change them in
 * place and then call notifyDataSetChanged.
 */
public class JAVA_C_RV_Adapter extends RecyclerView.Adapter<JAVA_C_RV_Adapter.ViewHolder> {
    Context context;
    ArrayList<String> imageArray, titleArray, subTitleArray;
    String mode;
    Activity activity;

    public JAVA_C_RV_Adapter(Context context, ArrayList<String> imageArray, ArrayList<String> titleArray,
                             ArrayList<String> subTitleArray, String mode, Activity activity) {
        this.context = context;
        this.imageArray = imageArray;
        this.titleArray = titleArray;
        this.subTitleArray = subTitleArray;
        this.mode = mode;
        this.activity = activity;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.rv_row, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The first list names a drawable, such as "ic_bt" or "error".
        holder.iv_image.setImageResource(context.getResources().getIdentifier(imageArray.get(position), "drawable", context.getPackageName()));
        holder.tv_title.setText(titleArray.get(position));
        holder.tv_subtitle.setText(subTitleArray.get(position));
    }

    @Override
    public int getItemCount() {
        return titleArray.size();
    }

    private void onRowClick(int position) {
        if (mode.equals("scan")) {
            // The service and JAVA_D_ScanLocal both connect to the saved address. The scan screen
            // closes; a later scan starts from a fresh one.
            SharedPreferences.Editor prefEditor = context.getSharedPreferences("pref_remoteworkshop", Context.MODE_PRIVATE).edit();
            prefEditor.putString("obdMacAddress", subTitleArray.get(position));
            prefEditor.apply();
            context.startService(new Intent(context, JAVA_D_BTService.class));
            context.startActivity(new Intent(context, JAVA_D_ScanLocal.class));
            activity.finish();
        } else if (mode.equals("dtc")) {
            // The subtitle promises details: the code's page opens outside the app.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.obd-codes.com/" + titleArray.get(position).toLowerCase(Locale.ROOT))));
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView iv_image;
        TextView tv_title, tv_subtitle;

        ViewHolder(View itemView) {
            super(itemView);
            iv_image = itemView.findViewById(R.id.iv_image);
            tv_title = itemView.findViewById(R.id.tv_title);
            tv_subtitle = itemView.findViewById(R.id.tv_subtitle);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onRowClick(getAdapterPosition());
                }
            });
        }
    }
}
