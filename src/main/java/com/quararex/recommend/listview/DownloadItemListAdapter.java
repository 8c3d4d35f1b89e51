/*
 * Feeds a list view with download tasks, one row per DownloadInfo. Rows come from the adapter's
 * own ArrayList, which add, clear, getCount and getItem all work on, so ArrayAdapter's internal
 * storage is not used. Each row looks up its AppInfo in the shared DataCenter app list by
 * strAppKey to find an icon, picks a status image from nStatus, and shows either size progress
 * with a percent bar while unfinished or the download time once nStatus is 2. add and clear do not
 * notify, so setDownloadList or notifyDataSetChanged must follow them.
 */
package com.quararex.recommend.listview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quararex.lib.util.FileHelper;
import com.quararex.lib.util.TimeHelper;
import com.quararex.recommend.Const;
import com.quararex.recommend.db.DataCenter;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.DownloadInfo;
import com.quararex.recommend.task.AsyncImageLoader;
import com.quararex.recommend.util.MiscUtil;

import java.util.ArrayList;

/**
 * 每项下载内容的Adapter
 */
public class DownloadItemListAdapter extends ArrayAdapter<DownloadInfo>
{
    /**
     * 应用标识字段。
     */
    public static final int LISTVIEWITEM_IMAGE_ID = 10000;

    /**
     * 文件标识字段。
     */
    public static final int LISTVIEWITEM_FILE_NAME = 10001;

    /**
     * 进度字段。
     */
    public static final int LISTVIEWITEM_PROCESS = 10002;

    /**
     * 百分比字段。
     */
    public static final int LISTVIEWITEM_PERCENT = 10003;

    /**
     * 进度条进度字段。
     */
    public static final int LISTVIEWITEM_PROCESSBAR = 10004;

    /**
     * 下载时间字段。
     */
    public static final int LISTVIEWITEM_TIME = 10005;

    /**
     * 下载状态字段。
     */
    public static final int LISTVIEWITEM_STATUS = 10006;

    /**
     * 构造函数。
     * 
     * @param context
     *            当前上下文。
     */
    public DownloadItemListAdapter(Activity context)
    {
        // Resource id 0 is passed because getView inflates its own layout and never uses
        // ArrayAdapter's default row.
        super(context, 0);
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * 设置数据项。
     * 
     * @param downloadItemList
     *            设置的数据。
     */
    public void setDownloadList(ArrayList<DownloadInfo> downloadItemList)
    {
        // The list is kept by reference, not copied, so the caller and the adapter share it.
        downloadListViewItems = downloadItemList;
        notifyDataSetChanged();
    }

    public ArrayList<DownloadInfo> getDownloadList()
    {
        return downloadListViewItems;
    }

    /**
     * 添加数据项。
     * 
     * @param object
     *            添加的数据项。
     */
    @Override
    public void add(DownloadInfo object)
    {
        if (downloadListViewItems == null)
        {
            // The list is created on first add, so add works even if setDownloadList was never
            // called.
            downloadListViewItems = new ArrayList<DownloadInfo>();
        }
        downloadListViewItems.add(object);
    }

    @Override
    public void clear()
    {
        // A no-op before any list exists.
        if (downloadListViewItems != null)
        {
            downloadListViewItems.clear();
        }
    }

    public int getCount()
    {
        return downloadListViewItems == null ? 0 : downloadListViewItems.size();
    }

    public DownloadInfo getItem(int position)
    {
        // Only called for positions below getCount, which is zero while the list is null.
        return downloadListViewItems.get(position);
    }

    public long getItemId(int position)
    {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        View itemView = null;
        // The cast holds because the constructor accepts only an Activity as the context.
        Activity activity = (Activity) getContext();
        DownloadInfo dInfo = getItem(position);
        // A null entry is not drawn: the view passed in is handed back unchanged, or a new blank row.
        if (dInfo == null)
        {
            Log.d(Const.Tag, "get item is null from list view:" + position);
            if (convertView == null)
            {
                // The blank row hides its progress bar so it shows no stale progress.
                convertView = mInflater.inflate(MiscUtil.getLayoutResIDByName(mContext, "sdw_recommend_download_item"), null);
                convertView.setTag(new DownloadItemHolder(convertView));
                convertView.findViewById(MiscUtil.getIdResIDByName(mContext, "layout_process_bar")).setVisibility(View.GONE);
            }
            return convertView;
        }
        DownloadItemHolder holder;
        if (convertView == null)
        {
            itemView = mInflater.inflate(MiscUtil.getLayoutResIDByName(mContext, "sdw_recommend_download_item"), null);

            holder = new DownloadItemHolder(itemView);
            itemView.setTag(holder);
        }
        else
        {
            itemView = convertView;
            holder = (DownloadItemHolder) itemView.getTag();
        }

        LinearLayout processLayout = (LinearLayout) itemView.findViewById(MiscUtil.getIdResIDByName(activity,
                "layout_process"));
        LinearLayout processBarLayout = (LinearLayout) itemView.findViewById(MiscUtil.getIdResIDByName(activity,
                "layout_process_bar"));
        LinearLayout downTimeLayout = (LinearLayout) itemView.findViewById(MiscUtil.getIdResIDByName(activity,
                "layout_time"));
        // If no AppInfo is found for the key, this block is skipped and the icon view is not set
        // here.
        AppInfo appInfo = DataCenter.getInstance().listAppInfo.getAppInfo(dInfo.strAppKey);
        if (appInfo != null)
        {
            String strUrl = "http://images.example" + appInfo.iconUrl;
            if (appInfo.iconUrl == null || "".equals(appInfo.iconUrl))
            {
                holder.iconIv.setImageResource(MiscUtil.getDrawableResIDByName(mContext, "sdw_recommend_icon"));
            }
            else
            {
                // Icon sources are tried in order: the bitmap already held on AppInfo, then
                // AsyncImageLoader with the full URL, then the bundled default when the loader
                // returns null. The URL is also stored as the icon view's tag.
                holder.iconIv.setTag(strUrl);
                if (appInfo.iconBitmap != null)
                {
                    holder.iconIv.setImageBitmap(appInfo.iconBitmap);
                }
                else
                {
                    Bitmap bitmap = AsyncImageLoader.loadImage(mContext, strUrl, null);
                    if (bitmap != null)
                    {
                        holder.iconIv.setImageBitmap(bitmap);
                    }
                    else
                    {
                        holder.iconIv.setImageResource(MiscUtil.getDrawableResIDByName(mContext, "sdw_recommend_icon"));
                    }
                }
            }
        }

        ImageView statusImage = holder.statusIv;
        // Status codes map to images: 0 shows play, 1 or 3 shows pause, 2 shows finish. Status 2
        // also switches the row to the time layout below.
        if (dInfo.nStatus == 0)
        {
            statusImage.setBackgroundResource(MiscUtil.getDrawableResIDByName(activity, "sdw_play"));
        }
        else if (dInfo.nStatus == 1 || dInfo.nStatus == 3)
        {
            statusImage.setBackgroundResource(MiscUtil.getDrawableResIDByName(activity, "sdw_pause"));
        }
        else if (dInfo.nStatus == 2)
        {
            statusImage.setBackgroundResource(MiscUtil.getDrawableResIDByName(activity, "sdw_finish"));
        }
        holder.nameTv.setText(dInfo.strFileTitle);

        if (dInfo.nStatus != 2)
        {
            processLayout.setVisibility(View.VISIBLE);
            processBarLayout.setVisibility(View.VISIBLE);
            downTimeLayout.setVisibility(View.GONE);
            // Progress text reads as downloaded size, a slash, then total size, each formatted by
            // FileHelper.getSizeDesc.
            String strFileProcess = FileHelper.getSizeDesc(dInfo.nFileDownloadedSize) + "/"
                    + FileHelper.getSizeDesc(dInfo.nFileSize);
            holder.processTv.setText(strFileProcess);

            // 文件大小未知时按0%显示
            int nPercent = dInfo.nFileSize > 0 ? (int) (dInfo.nFileDownloadedSize * 100L / (dInfo.nFileSize)) : 0;
            // With 100L the product is computed in long arithmetic before dividing, so large sizes
            // do not overflow; for example 512 of 2048 bytes gives 51200 / 2048 = 25%.
            holder.percentTv.setText(String.valueOf(nPercent) + "%");
            int nCurrentPercent = holder.processBar.getProgress();
            // The bar is updated only when the value has changed, so unchanged rows do not reset
            // it.
            if (nCurrentPercent != nPercent)
            {
                holder.processBar.setProgress(nPercent);
            }
        }
        else
        {
            processLayout.setVisibility(View.GONE);
            processBarLayout.setVisibility(View.GONE);
            downTimeLayout.setVisibility(View.VISIBLE);
            // nDownloadTime is turned into a Date by TimeHelper.intToDate and printed as year,
            // month, day and hour.
            String strTime = TimeHelper.dateToString(TimeHelper.intToDate(dInfo.nDownloadTime),
                    "yyyy年MM月dd日 HH点");
            holder.timeTv.setText(strTime);
        }
        return itemView;
    }

    /**
     * Non-static so its constructor can use mContext to resolve view ids by name.
     */
    private class DownloadItemHolder
    {
        ImageView iconIv;

        ImageView statusIv;

        TextView nameTv;

        TextView processTv;

        TextView percentTv;

        ProgressBar processBar;

        TextView timeTv;

        DownloadItemHolder(View baseView)
        {
            iconIv = (ImageView) baseView.findViewById(MiscUtil.getIdResIDByName(mContext, "app_icon"));
            statusIv = (ImageView) baseView.findViewById(MiscUtil.getIdResIDByName(mContext, "app_status"));
            nameTv = (TextView) baseView.findViewById(MiscUtil.getIdResIDByName(mContext, "app_name"));
            processTv = (TextView) baseView.findViewById(MiscUtil.getIdResIDByName(mContext, "app_download_process"));
            percentTv = (TextView) baseView.findViewById(MiscUtil.getIdResIDByName(mContext, "app_download_percent"));
            processBar = (ProgressBar) baseView.findViewById(MiscUtil.getIdResIDByName(mContext, "app_processbar"));
            timeTv = (TextView) baseView.findViewById(MiscUtil.getIdResIDByName(mContext, "app_download_time"));
        }
    }

    private ArrayList<DownloadInfo> downloadListViewItems = null;

    private LayoutInflater mInflater;

    private Context mContext = null;
}
