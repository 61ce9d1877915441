/*
 * Shows one user's red packet records as a paged ListView under a header with nickname, avatar and
 * totals. onCreateView builds the list, attaches an RPRecordPresenter for the subclass's record
 * type and loads page 0. refreshListData replaces the rows and fills in the totals, while
 * addMoreListData appends. Scrolling to the end asks for the next page while pageInfo.hasMore is
 * set, with loading and loadFailed holding back extra requests. The host must be an
 * RPRecordActivity, because its progress and error methods are cast to and called on every load.
 */
package com.ralnebex.redpacketui.ui.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnebex.redpacketsdk.bean.PageInfo;
import com.ralnebex.redpacketsdk.bean.RedPacketInfo;
import com.ralnebex.redpacketsdk.contract.RPRecordContract;
import com.ralnebex.redpacketsdk.presenter.impl.RPRecordPresenter;
import com.ralnebex.redpacketui.R;
import com.ralnebex.redpacketui.ui.activity.RPRecordActivity;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

/**
 * 红包记录列表的公共部分：头部（昵称、头像、合计）、列表、加载更多、错误提示
 */
public abstract class RecordFragment extends Fragment implements RPRecordContract.View, AbsListView.OnScrollListener {

    private static final int PAGE_SIZE = 12;

    private RPRecordPresenter presenter;
    private ArrayAdapter<RedPacketInfo> adapter;
    private View headerView;
    private PageInfo pageInfo;
    private boolean loading;
    private boolean loadFailed;

    /**
     * Nickname and avatar URL go into the arguments that onCreateView reads.
     */
    static <T extends RecordFragment> T withUser(T fragment, String nickname, String avatarUrl) {
        Bundle args = new Bundle();
        args.putString("nickname", nickname);
        args.putString("avatar_url", avatarUrl);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * RecordModel 的记录类型
     */
    protected abstract int getRecordType();

    /**
     * 列表项的两行文字
     */
    protected abstract String[] getItemText(RedPacketInfo info);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());
        headerView = inflater.inflate(R.layout.rp_record_header, listView, false);
        ((TextView) headerView.findViewById(R.id.tv_record_nickname)).setText(getArguments().getString("nickname"));
        loadAvatar((ImageView) headerView.findViewById(R.id.iv_record_avatar), getArguments().getString("avatar_url"));
        // Added before setAdapter and not selectable, so taps on the header do nothing.
        listView.addHeaderView(headerView, null, false);
        // Uses the platform two-line item; super.getView fills text1 from toString, and the code
        // below then overwrites both lines.
        adapter = new ArrayAdapter<RedPacketInfo>(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // getItemText must return at least two strings: index 0 for the top line and index
                // 1 for the bottom line.
                String[] text = getItemText(getItem(position));
                ((TextView) view.findViewById(android.R.id.text1)).setText(text[0]);
                ((TextView) view.findViewById(android.R.id.text2)).setText(text[1]);
                return view;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnScrollListener(this);
        presenter = new RPRecordPresenter(getRecordType());
        presenter.attach(this);
        // The first request is page 0 with event 326; later pages use event 336.
        load(326, 0);
        return listView;
    }

    private void load(int event, int pageNo) {
        // Stays true until a data or error callback arrives, so onScroll sends no second request
        // in the meantime.
        loading = true;
        ((RPRecordActivity) getActivity()).showProgress();
        presenter.getRecordList(event, pageNo, PAGE_SIZE);
    }

    private void loaded(ArrayList<RedPacketInfo> list, PageInfo page) {
        loading = false;
        ((RPRecordActivity) getActivity()).hideProgress();
        // Replaced by each response; its pageNo is the base for the next request.
        pageInfo = page;
        adapter.addAll(list);
    }

    @Override
    public void refreshListData(ArrayList<RedPacketInfo> list, RedPacketInfo head, PageInfo page) {
        // Cleared first so a refresh replaces the rows instead of adding to them.
        adapter.clear();
        loaded(list, page);
        ((TextView) headerView.findViewById(R.id.tv_record_total_money)).setText(getString(R.string.record_total_money, head.totalMoney));
        ((TextView) headerView.findViewById(R.id.tv_record_total_count)).setText(getString(R.string.record_total_count, head.totalCount));
    }

    @Override
    public void addMoreListData(ArrayList<RedPacketInfo> list, PageInfo page) {
        loaded(list, page);
    }

    @Override
    public void onLoadError(String errorCode, String errorMsg) {
        loadFailed = true;
        // Reuses loaded with an empty list and the old pageInfo. This ends loading and hides
        // progress without changing rows or paging.
        loaded(new ArrayList<RedPacketInfo>(), pageInfo);
        ((RPRecordActivity) getActivity()).showErrorMsg(errorMsg);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // 滑到底部且还有下一页时加载更多；加载失败的页等用户再次滑动时才重新加载
        if (!loading && !loadFailed && pageInfo != null && pageInfo.hasMore && firstVisibleItem + visibleItemCount >= totalItemCount) {
            // Example: page 0 brings 12 rows with hasMore. When the last row comes into view,
            // first visible plus visible count reaches the total, which includes the header, so
            // page 1 is requested.
            load(336, pageInfo.pageNo + 1);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState != SCROLL_STATE_IDLE) {
            // Any drag or fling clears loadFailed, so after an error the next scroll gesture may
            // try the same page again.
            loadFailed = false;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detached here because the presenter is created in onCreateView.
        presenter.detach(true);
    }

    /**
     * 后台线程下载头像，失败时保留占位图
     */
    private static void loadAvatar(final ImageView imageView, final String avatarUrl) {
        // A null or empty URL leaves the layout's placeholder image.
        if (TextUtils.isEmpty(avatarUrl)) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // try-with-resources closes the stream; any exception is swallowed, which leaves
                // the placeholder in place.
                try (InputStream in = new URL(avatarUrl).openStream()) {
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    if (bitmap != null) {
                        // The download runs off the main thread, so the bitmap is posted back to
                        // the view's thread before it is set.
                        imageView.post(new Runnable() {
                            @Override
                            public void run() {
                                imageView.setImageBitmap(bitmap);
                            }
                        });
                    }
                } catch (Exception ignored) {
                }
            }
        }).start();
    }
}
