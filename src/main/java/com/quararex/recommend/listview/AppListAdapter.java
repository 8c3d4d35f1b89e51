/*
 * Feeds a list view with recommended apps held in an AppInfoList, one row per app with name,
 * description, author, a "new" badge, an icon and an action button. setAppList installs the list
 * and redraws, and refresh recomputes every item's install status from the context, re-sorts the
 * list in place and redraws. addItem and clear change the list without notifying, so the view
 * catches up only after refresh, setAppList or another notifyDataSetChanged call. getView binds
 * each row through a cached view holder, and the button queues a download through MiscUtil with
 * the weakly held callback.
 */
package com.quararex.recommend.listview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.quararex.lib.http.ICallBack;
import com.quararex.lib.util.UIHelper;
import com.quararex.recommend.Const;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.AppInfoList;
import com.quararex.recommend.stat.StatAgent;
import com.quararex.recommend.util.MiscUtil;
import com.quararex.recommend.util.Settings;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/*
 *应用列表Adapter
 */
public final class AppListAdapter extends BaseAdapter
{

    /**
     * 构造函数。
     */
    public AppListAdapter(Context context, ICallBack cb)
    {
        mApplicationContext = context;
        // The callback is held weakly so the adapter does not keep it alive; mCb.get() can
        // therefore return null by the time a row is clicked.
        mCb = new WeakReference<ICallBack>(cb);
    }

    /***
     * 设置应用列表。
     */
    public void setAppList(AppInfoList appList)
    {
        // The list is kept by reference, so changes other code makes to the same AppInfoList show
        // up on the next redraw.
        this.mAppList = appList;
        notifyDataSetChanged();
    }

    /***
     * 获取应用列表。
     */
    public AppInfoList getAppList()
    {

        return mAppList;
    }

    /**
     * 添加一个Item。
     */
    public void addItem(AppInfo appInfo)
    {
        // With no list set yet, the item is dropped without error.
        if (this.mAppList != null)
        {
            this.mAppList.addAppInfo(appInfo);
        }
    }

    /**
     * 清除应用列表。
     */
    public void clear()
    {
        if (this.mAppList != null)
        {
            // This empties the shared list object itself, so anything holding it through
            // getAppList sees it empty as well.
            this.mAppList.clear();
        }
    }

    /**
     * 重新计算每项的状态并且排序。
     */
    public void refresh()
    {
        if (mAppList != null)
        {
            // Statuses are recomputed for every item before the sort, so the sort sees current
            // values; Collections.sort orders by AppInfo's own compareTo and reorders this list in
            // place.
            List<AppInfo> list = mAppList.getListArrayData();
            Iterator<AppInfo> iter = list.iterator();
            while (iter.hasNext())
            {
                AppInfo appInfo = iter.next();
                appInfo.setInstallStatus(mApplicationContext);
            }

            Collections.sort(list);
            notifyDataSetChanged();
        }
    }

    /**
     * 获取应用列表记录数。
     */
    public int getCount()
    {
        // With no list set the view gets zero rows and never asks for an item or a view.
        return mAppList == null ? 0 : mAppList.getSize();
    }

    /**
     * 获取指定位置的应用列表项。
     */
    public Object getItem(int position)
    {
        // Only called for positions below getCount, which is zero while mAppList is null.
        return mAppList.getAt(position);
    }

    /**
     * 获取指定项目的ID值。
     */
    public long getItemId(int position)
    {
        // The id is just the position, so after refresh re-sorts, the same id can point at a
        // different app.
        return position;
    }

    /**
     * 获取每一项的界面。
     */
    public View getView(final int position, View convertView, ViewGroup parent)
    {
       
        AppItemHolder holder;
        // A new row is inflated once and its child views are cached in a holder stored as the
        // view's tag; a recycled row reuses that holder and skips the lookups.
        if (convertView == null)
        {
            LayoutInflater mInflater = LayoutInflater.from(mApplicationContext);
            // Layout, drawable, string and id resources are all resolved by name at run time
            // through MiscUtil rather than through compile-time constants.
            convertView = mInflater.inflate(
                    MiscUtil.getLayoutResIDByName(mApplicationContext, "sdw_recommend_soft_item"), null);

            holder = new AppItemHolder(convertView);
            convertView.setTag(holder);
        }
        else
        {
            holder = (AppItemHolder) convertView.getTag();
        }

        // Backgrounds alternate by position: position 0 gets background2, position 1 background1,
        // position 2 background2. They are set on every bind because a recycled row may come from
        // the other parity.
        if (position % 2 == 1)
        {
            convertView.setBackgroundResource(MiscUtil.getDrawableResIDByName(mApplicationContext,
                    "sdw_recommend_softlist_item_background1"));
        }
        else
        {
            convertView.setBackgroundResource(MiscUtil.getDrawableResIDByName(mApplicationContext,
                    "sdw_recommend_softlist_item_background2"));
        }

        final AppInfo appInfo = mAppList.getAt(position);
        holder.nameTv.setText(appInfo.name);
        holder.descTv.setText(appInfo.desc);
        holder.authorTv.setText(appInfo.author);
        // Both branches are needed because a recycled row may still show the badge from the app it
        // held before.
        if (appInfo.isNew)
        {
            holder.newTv.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.newTv.setVisibility(View.GONE);
        }

        // A null or empty iconUrl shows the bundled icon; otherwise the relative path is appended
        // to the fixed image host and loaded by UIHelper, with the local image directory from
        // Settings.
        if (appInfo.iconUrl == null || "".equals(appInfo.iconUrl))
        {
            holder.iconIv.setImageResource(MiscUtil.getDrawableResIDByName(mApplicationContext, "sdw_recommend_icon"));
        }
        else
        {
            UIHelper.setImageView(mApplicationContext, holder.iconIv, "http://images.example" + appInfo.iconUrl,
                    Settings.getAppImagePath(mApplicationContext));
        }

        // Background, text colour and label of the button are all chosen from the install status.
        if (appInfo.installStatus == AppInfo.INSTALL_STATUS_UNINSTALL)
        {
            holder.downloadBtn.setBackgroundResource(MiscUtil.getDrawableResIDByName(mApplicationContext,
                    "sdw_recommend_btn_download_style"));
            holder.downloadBtn.setTextColor(Const.DOWNLOAD_TEXT_COLOR);
            holder.downloadBtn.setText(MiscUtil.getStringResIDByName(mApplicationContext, "rc_download"));
        }
        else if (appInfo.installStatus == AppInfo.INSTALL_STATUS_INSTALLED)
        {
            holder.downloadBtn.setBackgroundResource(MiscUtil.getDrawableResIDByName(mApplicationContext,
                    "sdw_recommend_btn_background_gray_normal"));
            holder.downloadBtn.setTextColor(Const.INSTALLED_TEXT_COLOR);
            holder.downloadBtn.setText(MiscUtil.getStringResIDByName(mApplicationContext, "rc_installed"));
        }
        else if (appInfo.installStatus == AppInfo.INSTALL_STATUS_UNUPDATE)
        {
            holder.downloadBtn.setBackgroundResource(MiscUtil.getDrawableResIDByName(mApplicationContext,
                    "sdw_recommend_btn_update_style"));
            holder.downloadBtn.setTextColor(Const.DOWNLOAD_TEXT_COLOR);
            holder.downloadBtn.setText(MiscUtil.getStringResIDByName(mApplicationContext, "rc_update"));
        }

        // Only the uninstalled and update states start a download on click. Every other status
        // clears the listener so that a recycled row does not keep the previous item's handler.
        if (appInfo.installStatus == AppInfo.INSTALL_STATUS_UNINSTALL || appInfo.installStatus == AppInfo.INSTALL_STATUS_UNUPDATE)
        {
            holder.downloadBtn.setOnClickListener(new View.OnClickListener()
            {

                public void onClick(View view)
                {
                    // mCb.get() is passed as is, so it may be null if the callback has already
                    // been collected.
                    MiscUtil.addDownloadTask(appInfo, mApplicationContext, mCb.get());
                    StatAgent.onEvent("download_from_list");
                }
            });
        }
        else
        {
            holder.downloadBtn.setOnClickListener(null);
        }
        return convertView;
    }

    /**
     * Non-static so its constructor can reach mApplicationContext to resolve view ids by name.
     */
    private class AppItemHolder
    {
        TextView nameTv;

        TextView descTv;

        TextView authorTv;

        ImageView iconIv;

        Button downloadBtn;

        TextView newTv;

        AppItemHolder(View baseView)
        {
            nameTv = (TextView) baseView.findViewById(MiscUtil.getIdResIDByName(mApplicationContext, "app_name"));
            descTv = (TextView) baseView.findViewById(MiscUtil.getIdResIDByName(mApplicationContext, "app_desc"));
            authorTv = (TextView) baseView.findViewById(MiscUtil.getIdResIDByName(mApplicationContext, "app_author"));
            iconIv = (ImageView) baseView.findViewById(MiscUtil.getIdResIDByName(mApplicationContext, "app_icon"));
            downloadBtn = (Button) baseView
                    .findViewById(MiscUtil.getIdResIDByName(mApplicationContext, "app_download"));
            newTv = (TextView) baseView.findViewById(MiscUtil.getIdResIDByName(mApplicationContext, "app_new"));
        }
    }

    private Context mApplicationContext = null;

    private AppInfoList mAppList = null;

    private WeakReference<ICallBack> mCb = null;
}
