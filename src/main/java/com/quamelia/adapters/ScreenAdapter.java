/*
 * Feeds a ListView with ScreenElement rows, each with a title, an optional count badge and an
 * optional remote icon. When a user is logged in, the constructor starts one background request
 * for each element that has a counter. Each thread sums the returned counts, saves the total in
 * AppPreferences under the counter URL, and signals a Handler, which calls notifyDataSetChanged so
 * getView reads the new value. Preferences are the only state the fetch threads and getView share.
 */
package com.quamelia.adapters;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.squareup.picasso.Picasso;
import com.quamelia.R;
import com.quamelia.databinding.AdapterScreenBinding;
import com.quamelia.entity.ScreenElement;
import com.quamelia.net.NetUtils;
import com.quamelia.storage.AppPreferences;

import java.io.File;
import java.util.List;

public class ScreenAdapter extends BaseAdapter {
    private static final String TAG = "ScreenAdapter";
    private List<ScreenElement> screenElements;
    private Context context;
    private AppPreferences preferences;

    public ScreenAdapter(Context aContext, List<ScreenElement> data) {
        preferences=new AppPreferences(aContext);

        context = aContext;
        screenElements = data;

        // Fetches start here, one thread per counted element, every time an adapter is built.
        for (ScreenElement item : data) {
            if (item.getCounter() != null) {
                setupCountFetch(item.getCounter());
            }
        }
    }

    @Override
    public int getCount() {
        return screenElements.size();
    }

    @Override
    public Object getItem(int position) {
        return screenElements.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ScreenElement item = (ScreenElement) getItem(position);
        ViewHolder holder;
        // A row is inflated only when no recycled view is given; recycled rows reuse the
        // ViewHolder stored in their tag.
        if (convertView == null) {
            AdapterScreenBinding binding = AdapterScreenBinding.inflate(LayoutInflater.from(context));
            convertView = binding.getRoot();
            holder = new ViewHolder(binding);
            convertView.setTag(holder);
        } else {
            AdapterScreenBinding.bind(convertView);
            holder = (ViewHolder) convertView.getTag();
        }

        holder.binding.tvTitle.setText(item.getTitle());

        // The badge shows only when the element has a counter, a username is stored and the stored
        // count is not "0". The else branch matters because a recycled row may still show an old
        // badge.
        if ((item.getCounter() != null) && (preferences.getUsername() != null) && !preferences.getValueForKey(item.getCounter()).equals("0")) {
            holder.binding.tvCount.setVisibility(View.VISIBLE);
            holder.binding.tvCount.setText(preferences.getValueForKey(item.getCounter()));
        } else {
            holder.binding.tvCount.setVisibility(View.GONE);
        }

        Picasso picasso = Picasso.with(context);
        picasso.setIndicatorsEnabled(false);

        String iconName = item.getIcon();
        if ((iconName != null) && (!iconName.isEmpty())) {

            String url;
            // With the client-updates flag "Y", the icon comes from base + "newicons/" + the icon
            // color + the name; any other value uses the democlient folder.
            if(preferences.getClientUpdatesApp().equals("Y"))
            {
                 url = new NetUtils().getBaseURL() + "newicons" + File.separator+preferences.getIconColor()+File.separator+iconName;
            }
            else {
                 url = new NetUtils().getBaseURL() + "clients" + File.separator + "democlient" + File.separator + iconName;
            }

            picasso.load(url).placeholder(R.drawable.ic_loading).into(holder.binding.ivItem);
            holder.binding.ivItem.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the icon's layout space, unlike the GONE used for the badge.
            holder.binding.ivItem.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    private void setupCountFetch(final String url) {
        // Without a stored username, no request is made and the badge stays hidden.
        if (preferences.getUsername() == null) {
            return;
        }

        final String username = preferences.getUsername();
        final String password = preferences.getPassword();

        // A Handler built with no arguments is bound to the looper of the thread that builds the
        // adapter, so notifyDataSetChanged runs there and not on the fetch thread.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                if (msg.what == 1) {
                    notifyDataSetChanged();
                }
            }
        };

        new Thread() {
            @Override
            public void run() {
                super.run();
                // Credentials are added as query parameters: counter "…/count?id=5" with user "u"
                // and password "p" becomes "…/count?id=5&action=applogin&username=u&password=p".
                String reqUrl = url + "&action=applogin&username=" + username + "&password=" + password;
                String response = NetUtils.executeGetRequest(reqUrl);
                if (response != null) {
                    // The response is a comma-separated list of counts; show their sum. An item
                    // that is no number (blank, or an error text) adds nothing.
                    String items[] = response.split(",");
                    int total = 0;
                    for (String s : items) {
                        try {
                            int val = Integer.parseInt(s.trim());
                            total = total + val;
                        } catch (NumberFormatException e) {
                            // not a count
                        }
                    }
                    // Example: the response "3, 4,x" gives 3 + 4 = 7, stored as "7" under the
                    // counter URL. getView looks up that same key through getCounter().
                    preferences.setKeyValue(url, "" + total);
                    handler.sendEmptyMessage(1);
                } else {
                    // Message 0 is not handled, so a failed request leaves the previously stored
                    // count in place.
                    handler.sendEmptyMessage(0);
                }

            }
        }.start();
    }

    static class ViewHolder {
        AdapterScreenBinding binding;

        public ViewHolder(AdapterScreenBinding binding) {
            this.binding = binding;
        }
    }
}
