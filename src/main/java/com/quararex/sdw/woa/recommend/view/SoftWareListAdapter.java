package com.quararex.sdw.woa.recommend.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quararex.inote.lenovo.R;
import com.quararex.sdw.woa.recommend.bin.SoftWare;
import com.quararex.sdw.woa.recommend.net.AsyncImageLoader;
import com.quararex.sdw.woa.recommend.net.Downloader;
import com.quararex.sdw.woa.recommend.util.AppUtil;
import com.quararex.sdw.woa.recommend.util.Constants;

import java.util.Collections;
import java.util.List;

/**
 * Adapter over SoftWare rows; the backing list is sorted in place whenever it is set or refreshed.
 */
public class SoftWareListAdapter extends BaseAdapter {

    private List<SoftWare> mData; 
    private LayoutInflater mInflater;
    private Context mContext;
    private String mTag;
    private ListView mListView;

    public SoftWareListAdapter (String tag, Activity act, List<SoftWare> appmessageList)   {
        mTag = tag;
        mContext = act;
        mInflater = LayoutInflater.from(mContext);
        // Kept so that ImageCallback can find an icon by its URL tag once the image has loaded.
        mListView = (ListView) act.findViewById(R.id.softlist);
        // The caller's list is refreshed and reordered in place and kept by reference, so later
        // changes to it show through.
        sortSoftWareList(appmessageList);
        this.mData = appmessageList;
    }
    
    public void setData(List<SoftWare> list) {
        sortSoftWareList(list);
        this.mData = list;
        notifyDataSetChanged();
    }
    
    public void refresh() {
        sortSoftWareList(mData);
        notifyDataSetChanged();
    }

    /**
     * States are refreshed before sorting so that getView reads current states; Collections.sort
     * uses SoftWare's natural order and reorders the given list itself.
     */
    private void sortSoftWareList(List<SoftWare> appmessageList) {
        for(SoftWare sofeWare:appmessageList) {
        	sofeWare.refreshState(mContext);
        }
        Collections.sort(appmessageList);      
	}

    public int getCount() {
        return mData.size();
    }

    public Object getItem(int position) {
        return mData.get(position);
    }

    /**
     * The id is only the position, so it is not stable across a re-sort.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {     
        SoftListItemHolder holder = null;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.sdw_recommend_softitem, null);
            holder = new SoftListItemHolder();
            holder.softname = (TextView)convertView.findViewById(R.id.softitem);
            holder.appDesc = (TextView) convertView.findViewById(R.id.appDesc);
            holder.appAuthor = (TextView) convertView.findViewById(R.id.appAuthor);
            holder.softicon = (ImageView)convertView.findViewById(R.id.softicon);
            holder.btnDownload = (Button)convertView.findViewById(R.id.downloadbutton);
            convertView.setTag(holder);                
        } else {
            holder = (SoftListItemHolder)convertView.getTag();
        }
        
        // Set on every bind because recycled rows keep their old background: odd positions get
        // background1, even positions background2.
        if (position % 2 == 1)
           	convertView.setBackgroundResource(R.drawable.sdw_recommend_softlist_item_background1);
         else
        	convertView.setBackgroundResource(R.drawable.sdw_recommend_softlist_item_background2);
        
        final SoftWare soft = (SoftWare)getItem(position);
        String imagepath = soft.getAppIconPath();
        // An empty icon path gets the default icon and nothing is loaded.
        if (!imagepath.equalsIgnoreCase("")) {
            // 设置图标的tag，实时下载   
            holder.softicon.setTag("http://apps.example" + imagepath);
            // A null return means the image is not cached yet; the default icon shows until the
            // callback sets the image.
            Drawable cachedImage = AsyncImageLoader.loadDrawable("http://apps.example" + imagepath, new ImageCallback(mListView));
            if (cachedImage != null) {
                holder.softicon.setImageDrawable(cachedImage);
            } else {
            	holder.softicon.setImageResource(R.drawable.defalut_icon);
            }
        } else {
        	holder.softicon.setImageResource(R.drawable.defalut_icon);
        }
        
        final int softstate = soft.getSoftstate();
        if (softstate == AppUtil.STATE_NO_INSTALL) {
        	holder.btnDownload.setBackgroundResource(R.drawable.sdw_recommend_btn_download_style);
        	holder.btnDownload.setTextColor(Constants.DOWNLOAD_TEXT_COLOR);
        	holder.btnDownload.setText(R.string.rc_download);            
        } else if (softstate == AppUtil.STATE_INSTALLED) {
        	holder.btnDownload.setBackgroundResource(R.drawable.sdw_recommend_btn_background_gray_normal);
        	holder.btnDownload.setTextColor(Constants.INSTALLED_TEXT_COLOR);
        	holder.btnDownload.setText(R.string.rc_installed);
        } else if (softstate == AppUtil.STATE_HAS_UPDATE) {
        	holder.btnDownload.setBackgroundResource(R.drawable.sdw_recommend_btn_update_style);
        	holder.btnDownload.setTextColor(Constants.DOWNLOAD_TEXT_COLOR);
        	holder.btnDownload.setText(R.string.rc_update);
        }
        
        // Only the download and update states get a click handler; others clear it so a recycled
        // button doesn't keep the previous row's handler.
        if (softstate == AppUtil.STATE_NO_INSTALL || softstate == AppUtil.STATE_HAS_UPDATE) {
	        holder.btnDownload.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					Downloader.download(mTag, soft, mContext);
				}
			});
        } else {
        	holder.btnDownload.setOnClickListener(null);
        }

        holder.appAuthor.setTag(soft.getAppid());
        holder.appAuthor.setText(soft.getAppauthor());
        
        holder.softname.setText(soft.getAppName());
        
        holder.appDesc.setText(soft.getAppDesc());

        return convertView;
    }
    
    // Looks the icon up in the list view by its URL tag once the image has loaded
    private class ImageCallback implements AsyncImageLoader.ImageCallback {
        ListView listView;
        public ImageCallback(ListView listView) {
            this.listView = listView;
        }
        
        public void imageLoaded(Drawable imageDrawable, String imageUrl) {
            // Null when no visible row carries this URL, for example after the row scrolled away
            // or was reused.
            ImageView imageViewByTag = (ImageView) listView.findViewWithTag(imageUrl);
            if (imageViewByTag != null) {
                imageViewByTag.setImageDrawable(imageDrawable);
            }
        }
    }
 
    /**
     * Cached in the row view's tag so each bind avoids findViewById lookups.
     */
    private static class SoftListItemHolder {
        TextView softname;
        TextView appDesc;
        TextView appAuthor;
        Button btnDownload;
        ImageView softicon;
    }
    
}
