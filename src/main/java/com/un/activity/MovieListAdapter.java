/*
 * Feeds a grid of media thumbnails from a list of FileEntity items, with every cell sized from the
 * screen width. Image files load their own URL into the cell through Glide; all other files load
 * their thumbnail URL. Paths ending in mp4 get a video badge. The selected list shared with the
 * host activity and the static MovieListActivity.pbMode together decide each cell's check icon.
 * That icon is redrawn whenever getView rebinds a cell, for example after dataChangeRefreshUI.
 */
package com.un.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.zenvitor.util.LogManager;
import com.zenvitor.util.ProgressWheel;
import com.zenvitor.util.ScreenUtils;
import com.suncoamba.goaction.R;

import java.util.List;

public class MovieListAdapter extends BaseAdapter {

    /**
     * The constructor casts the given Context to this type, so passing any other Context throws
     * ClassCastException there.
     */
    private MovieListActivity context;//运行上下文
    private List<FileEntity> listAll;
    /**
     * Held by reference, not copied; getView only reads it with contains, so selection changes
     * made elsewhere appear on the next rebind.
     */
    private List<FileEntity> listSelect;
    /**
     * Screen width in pixels, read once in the constructor; every cell size below is an integer
     * fraction of it.
     */
    private int imgWidth;

    /**
     * Swaps in the new list reference rather than copying it, then asks the grid to rebind the
     * visible cells.
     */
    public  void dataChangeRefreshUI(List<FileEntity> listAll){
        this.listAll=listAll;
        notifyDataSetChanged();
    }

    /**
     * 实例化Adapter
     */
    public MovieListAdapter(Context context,List<FileEntity> listAll,List<FileEntity> listSelect) {
        this.context = (MovieListActivity) context;
        this.listAll = listAll;
        this.listSelect=listSelect;
        imgWidth= ScreenUtils.getScreenWidth(context);
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the grid shows no cells instead of throwing.
        return listAll == null ? 0 : listAll.size();
    }

    @Override
    public Object getItem(int position) {
        return listAll.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View contentView, ViewGroup parent) {
        ViewHolder vh;
        View view;
        // Only a freshly inflated view is sized here; recycled views reuse the holder stored in
        // their tag and keep the sizes set the first time.
        if (contentView == null) {
            vh = new ViewHolder();
            view = LayoutInflater.from(context).inflate(
                    R.layout.item_grid, null);
            vh.bg = (ImageView) view.findViewById(R.id.photo_pb);
            ViewGroup.LayoutParams mParams=vh.bg.getLayoutParams();
            // Integer division runs first: a 1080 px screen gives 1080 / 9 = 120, and 120 * 2 =
            // 240 px, so the thumbnail is a 240 px square.
            mParams.width=imgWidth/9*2;
            mParams.height=imgWidth/9*2;
            vh.bg.setLayoutParams(mParams);
            vh.edit_icon = (ImageView) view.findViewById(R.id.edit_icon);
            RelativeLayout.LayoutParams mParams1=(RelativeLayout.LayoutParams)vh.edit_icon.getLayoutParams();
            // Pulls the badge in from the right by half the gap between a quarter-width column and
            // the thumbnail; for 1080 px this is (270 - 240) / 2 = 15 px.
            mParams1.rightMargin=(imgWidth/4-imgWidth/9*2)/2;
            vh.edit_icon.setLayoutParams(mParams1);
            vh.video_icon=(ImageView) view.findViewById(R.id.video_icon);
            vh.progressBar=(ProgressWheel) view.findViewById(R.id.progressBar);

            view.setTag(vh);
        } else {
            vh = (ViewHolder) contentView.getTag();
            view = contentView;
        }

        FileEntity entity = listAll.get(position);
        // Only the exact suffixes .jpg, .JPG, .png and .PNG count as images; any other name,
        // including a mixed-case extension, takes the thumbnail branch.
        if (entity.getFileName().endsWith(".jpg") || entity.getFileName().endsWith(".JPG") || entity.getFileName().endsWith(".png") || entity.getFileName().endsWith(".PNG")) {//图片
            Glide.with(context).load(entity.getFileUrl())
                    .thumbnail(0.1f)
                    .placeholder(R.drawable.empty_photo)
                    .error(R.drawable.empty_photo)
                    .crossFade()
                    .into(vh.bg);
        } else {//视频
            if (entity.getFileThumbUrl() != null) {
                LogManager.e("mp4", entity.getFileThumbUrl());
            }
            Glide.with(context).load(entity.getFileThumbUrl())
                    .thumbnail(0.1f)
                    .placeholder(R.drawable.empty_photo)
                    .error(R.drawable.empty_photo)
                    .crossFade()
                    .into(vh.bg);
        }
        //选择状态
        if(entity.getFilePath().endsWith("mp4")){
            vh.video_icon.setVisibility(View.VISIBLE);
        }else{
            vh.video_icon.setVisibility(View.GONE);
        }
        // A selected item always shows the confirm icon; an unselected one shows the empty icon in
        // pbMode 2 and hides the icon in pbMode 1.
        if(listSelect.contains(entity)){
            vh.edit_icon.setBackgroundResource(R.drawable.image_confirm);
            vh.edit_icon.setVisibility(View.VISIBLE);
        }else{
            if(MovieListActivity.pbMode==2){
                vh.edit_icon.setBackgroundResource(R.drawable.image_unconfirm);
                vh.edit_icon.setVisibility(View.VISIBLE);
            }else if(MovieListActivity.pbMode==1){
                vh.edit_icon.setVisibility(View.GONE);
            }

        }

        return view;
    }


    public class ViewHolder {

        public ImageView bg;

        public ImageView edit_icon;

        public ImageView video_icon;
        ProgressWheel progressBar;



    }


}
