/*
 * Shows the presenter's premium item list in a RecyclerView. A tap on a row becomes a purchase
 * call, and in debug mode a long press opens an info dialog. Presenter notifications appear as
 * long toasts. The screen subscribes to and starts the presenter in onResume, then stops and
 * unsubscribes in onPause in reverse order, so billing updates reach it only while resumed. The
 * adapter reads rows straight from the presenter's data provider and redraws on ITEM_LIST_CHANGED.
 */
package com.lanvino.voip.ui.main.settings.premium;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.lists.iconized.IconizedListAdapter;
import com.lanvino.common.uiframework.lists.iconized.IconizedListItem;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;

@Layout(R.layout.premium_features_v2)
public class PremiumFeaturesScreen extends AbstractScreen<PremiumFeaturesPresenter> implements OnRecyclerItemClickListener {

    private static final String TAG = "PremiumFeaturesScreen";
    /**
     * Dialog type id passed to showDialog and matched again in createDialog to pick the item info
     * dialog.
     */
    private static final int PREMIUM_ITEM_INFO_DIALOG = -735364139;
    private IconizedListAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        RecyclerView listView = mLayout.findViewById(R.id.premium_features_list);
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new IconizedListAdapter();
        mAdapter.setUseColoredIcons(false);
        // The adapter reads the presenter's provider directly, so it sees each rebuild of the
        // presenter's list once it is notified.
        mAdapter.setDataProvider(getPresenter().getPremiumFeaturesItemListDataProvider());
        mAdapter.setIconPadding(getActivity().getResources().getDimensionPixelSize(R.dimen.spacing_normal));
        mAdapter.setShowIcons(true);
        mAdapter.setOnItemClickListener(this);
        // The long-press handler is registered only in debug mode, matching the presenter's
        // showItemInfo.
        if (getPresenter().showItemInfo()) {
            mAdapter.setOnItemLongClickListener((view, adapterPosition) -> {
                if (mAdapter.getDataProvider() == null) {
                    Log.e(TAG, "onItemLongClick: Data provider is null!");
                    return;
                }

                // The row id is the enum constant the presenter stored, so the cast recovers the
                // item to describe.
                PremiumFeaturesPresenter.EPremiumFeaturesItem item =
                        (PremiumFeaturesPresenter.EPremiumFeaturesItem) ((IconizedListItem) mAdapter.getDataProvider().getItemAt(adapterPosition)).id;
                String itemInfo = getPresenter().getItemInfo(item);

                Bundle dialogBundle = new Bundle();
                // The key must match the one createDialog reads back.
                dialogBundle.putString("item_info", itemInfo);
                showDialog(PREMIUM_ITEM_INFO_DIALOG, dialogBundle);
            });
        }
        listView.setAdapter(mAdapter);

        TextView premiumFeaturesAdditionalInfo = mLayout.findViewById(R.id.premium_features_additional_info);
        premiumFeaturesAdditionalInfo.setMovementMethod(LinkMovementMethod.getInstance());
        premiumFeaturesAdditionalInfo.setText(Html.fromHtml(getString(R.string.tSubAdditionalInfo)));
        // The extra subscription text is hidden when subscription licensing is off. Its links stay
        // clickable because of the movement method set above.
        premiumFeaturesAdditionalInfo.setVisibility(getPresenter().isSubscriptionLicensing() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Subscribing before start() ensures the first ITEM_LIST_CHANGED and status notification
        // reach this screen.
        getPresenter().subscribe(this);
        getPresenter().start();
    }

    @Override
    public void onPause(boolean finishing) {
        // Detach the billing observer first, then stop receiving presenter events.
        getPresenter().stop();
        getPresenter().unsubscribe();
        super.onPause(finishing);
    }

    @Override
    public void onPresenterEvent(PresenterEvent presenterEvent) {
        if (PremiumFeaturesPresenter.Events.ITEM_LIST_CHANGED == presenterEvent.getType()) {
            mAdapter.notifyDataChanged();
        } else if (PremiumFeaturesPresenter.Events.SHOW_NOTIFICATION == presenterEvent.getType()) {
            // The presenter always attaches a resolved string to this event, so toString yields
            // the message text.
            String message = presenterEvent.getData().toString();
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public Class<? extends PremiumFeaturesPresenter> getPresenterClass() {
        return PremiumFeaturesPresenter.class;
    }

    @Override
    public String getTitle() {
        // The title switches to the subscription wording whenever subscription licensing is
        // enabled.
        return getString(getPresenter().isSubscriptionLicensing() ? R.string.tSubscription : R.string.tPremiumFeatures);
    }

    @Override
    public void onItemClick(View view, int position) {
        if (mAdapter.getDataProvider() == null) {
            Log.e(TAG, "onItemClick: Data provider is null!");
            return;
        }

        PremiumFeaturesPresenter.EPremiumFeaturesItem item =
                (PremiumFeaturesPresenter.EPremiumFeaturesItem) ((IconizedListItem) mAdapter.getDataProvider().getItemAt(position)).id;
        getPresenter().purchase(item, getActivity());
    }

    @Override
    protected Dialog createDialog(int dialogType, Bundle argsBundle) {
        if (dialogType == PREMIUM_ITEM_INFO_DIALOG) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Premium Item Info");
            if (argsBundle != null) {
                // Falls back to an empty message if the key is missing; without a bundle the
                // dialog has no message at all.
                builder.setMessage(argsBundle.getString("item_info", ""));
            }
            builder.setPositiveButton("OK", null);
            return builder.create();
        }
        return super.createDialog(dialogType, argsBundle);
    }
}
