/*
 * Builds the list of premium features and subscription plans that can be bought, marks the ones
 * already owned, and starts purchases through the billing controller. The screen calls start() to
 * build the list, show the subscription status and attach a billing observer, and calls stop() to
 * detach it. Each rebuild clears and refills mItemList, which the data provider reads directly,
 * then fires ITEM_LIST_CHANGED so the view redraws. Messages for the user go out as
 * SHOW_NOTIFICATION events carrying a string. Whether an item is offered comes from settings
 * flags; whether it is owned comes from the license or billing controller.
 */
package com.lanvino.voip.ui.main.settings.premium;

import android.app.Activity;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.billing.BillingCtrl;
import com.lanvino.common.controller.billing.BillingItemInfo;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.billing.IBillingCtrlObserver;
import com.lanvino.common.controller.billing.IBillingImpl;
import com.lanvino.common.controller.license.LicenseController;
import com.lanvino.common.controller.license.features.EFeature;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.lists.iconized.IconizedListItem;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.voip.R;

import java.util.ArrayList;
import java.util.List;

public class PremiumFeaturesPresenter extends AbstractPresenter {

    private ISettingsReader<ESetting> getSettings() {
        return BriaGraph.INSTANCE.getSettings();
    }
    private BillingCtrl getBillingCtrl() {
        return BriaGraph.INSTANCE.getBillingCtrl();
    }
    private LicenseController getLicenseController() {
        return BriaGraph.INSTANCE.getLicenseController();
    }

    /**
     * Each constant carries a label string resource and an icon drawable. The two subscription
     * constants use -1 as their label id, which tells refreshItemList to build the label from the
     * plan text and its price. Because the list follows declaration order, the subscription rows
     * always come last.
     */
    public enum EPremiumFeaturesItem {
        G729(R.string.tG729codec, R.drawable.premium_features_codec),
        AMRWB(R.string.tAMRWBcodec, R.drawable.premium_features_codec),
        IMPS(R.string.tIMPS, R.drawable.premium_features_imps),
        BW(R.string.tBWFeature, R.drawable.more_premium_features),
        Video(R.string.tVideoFeature, R.drawable.premium_features_video),

        // Should be the latest ones!
        SubAnnual(-1, R.drawable.more_premium_features),
        SubMonth(-1, R.drawable.more_premium_features),
        ;

        private int mNameResId;
        private int mIconResId;

        EPremiumFeaturesItem(int nameResId, int iconResId) {
            mNameResId = nameResId;
            mIconResId = iconResId;
        }

        public int getNameResId() {
            return mNameResId;
        }
        public int getIconResId() {
            return mIconResId;
        }
    }

    public enum Events implements IPresenterEventTypeEnum {
        ITEM_LIST_CHANGED,

        SHOW_NOTIFICATION,
    }

    /**
     * Created in onCreate and refilled in place by refreshItemList, so the data provider always
     * reads the current rows.
     */
    private List<IconizedListItem> mItemList;
    private ISimpleDataProvider<IconizedListItem> mItemDataProvider = new ISimpleDataProvider<IconizedListItem>() {

        @Override
        public int getItemsCount() {
            // Returns 0 before onCreate has created the list. The other two methods assume the
            // list already exists.
            return mItemList != null ? mItemList.size() : 0;
        }

        @Override
        public IconizedListItem getItemAt(int pos) {
            return mItemList.get(pos);
        }

        @Override
        public void clean() {
            mItemList.clear();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mItemList = new ArrayList<>();
    }

    public void start() {
        refreshItemList();
        showSubscriptionNotification();
        // Attached after the first refresh, and stop() must detach this same instance. Until then,
        // billing callbacks rebuild the list.
        getBillingCtrl().getObservable().attachWeakObserver(mBillingCtrlObserver);
    }

    public void stop() {
        getBillingCtrl().getObservable().detachObserver(mBillingCtrlObserver);
    }

    public ISimpleDataProvider<IconizedListItem> getPremiumFeaturesItemListDataProvider() {
        return mItemDataProvider;
    }

    private void refreshItemList() {
        mItemList.clear();
        // Walks every constant in declaration order and skips any that isAvailableForPurchase
        // rejects, so the list can end up empty.
        for (EPremiumFeaturesItem item : EPremiumFeaturesItem.values()) {
            if (isAvailableForPurchase(item)) {
                String name = "";
                // A positive id is a real string resource. The -1 of the subscription items falls
                // through to the price label. For example, SubMonth with a price of "4.99" becomes
                // the monthly plan text, a space, then "4.99". If the billing info is null, the
                // label ends in a trailing space.
                if (item.getNameResId() > 0) {
                    name = getString(item.getNameResId());
                } else {
                    // Subscription licensing related items should add the item's
                    // global price in here
                    if (item == EPremiumFeaturesItem.SubAnnual) {
                        // Annual Subscription item
                        BillingItemInfo info = getBillingCtrl().getInfo(EBillingItem.SubscriptionLicenseAnnual);
                        name = getString(R.string.tSubYearlyPlan) + " " + (info != null ? info.getPrice() : "");
                    } else if (item == EPremiumFeaturesItem.SubMonth) {
                        // Monthly Subscription item
                        BillingItemInfo info = getBillingCtrl().getInfo(EBillingItem.SubscriptionLicenseMonthly);
                        name = getString(R.string.tSubMonthlyPlan) + " " + (info != null ? info.getPrice() : "");
                    } else {
                        name = "Unknown item / invalid name";
                    }
                }

                // 0 means no check icon. Owned items get the selected check mark.
                int checkedIconId = 0;
                if (isPurchased(item)) {
                    checkedIconId = R.drawable.check_selected;
                }
                IconizedListItem iconizedItem =
                        new IconizedListItem(item, name, item.getIconResId(), null, checkedIconId);
                mItemList.add(iconizedItem);
            }
        }
        // Fired even when no items qualified, so the view also redraws an empty list.
        firePresenterEvent(Events.ITEM_LIST_CHANGED);
    }
    
    public void purchase(PremiumFeaturesPresenter.EPremiumFeaturesItem item, Activity activity) {
    	// A subscription tap is refused if either plan is already owned, while a feature tap is
    	// refused only if that same feature is owned. For example, owning SubMonth and tapping
    	// SubAnnual shows the subscription-active message.
    	boolean lPurchased =  isPurchased(item);
        boolean lSubPurchase = (item == EPremiumFeaturesItem.SubAnnual || item == EPremiumFeaturesItem.SubMonth);
        if ( (lSubPurchase && (isPurchased(EPremiumFeaturesItem.SubAnnual) || isPurchased(EPremiumFeaturesItem.SubMonth))) ||
                (!lSubPurchase && lPurchased)) {
            firePresenterEvent(Events.SHOW_NOTIFICATION, getString(lSubPurchase ? R.string.tSubActive : R.string.tPremiumFeatureAlreadyPurchased));
            return;
        }

        // isBillingSupported yields a boxed Boolean. The null check keeps unboxing from throwing,
        // and null is treated as unsupported, which shows the not-supported message.
        if (getBillingCtrl().isBillingSupported() != null && getBillingCtrl().isBillingSupported()) {
            switch (item) {
                case Video:
                    getBillingCtrl().purchase(EBillingItem.VideoFeature, activity);
                    break;
                case G729:
                    getBillingCtrl().purchase(EBillingItem.G729Codec, activity);
                    break;
                case IMPS:
                    getBillingCtrl().purchase(EBillingItem.IMPSFeature, activity);
                    break;
                case BW:
                    getBillingCtrl().purchase(EBillingItem.BroadWorksFeature, activity);
                    break;
                    case AMRWB:
                        getBillingCtrl().purchase(EBillingItem.AMRWBCodec, activity);
                        break;
                    case SubMonth:
                        // Only the two subscription purchases inspect the result. The feature
                        // purchases ignore the return value, so a not-ready state gives no message
                        // for them.
                        if (getBillingCtrl().purchase(EBillingItem.SubscriptionLicenseMonthly, activity) == IBillingImpl.PurchaseResult.NotReady)
                            firePresenterEvent(Events.SHOW_NOTIFICATION, getString(R.string.tSubBillingNotReady));
                        break;
                    case SubAnnual:
                        if (getBillingCtrl().purchase(EBillingItem.SubscriptionLicenseAnnual, activity) == IBillingImpl.PurchaseResult.NotReady)
                            firePresenterEvent(Events.SHOW_NOTIFICATION, getString(R.string.tSubBillingNotReady));
                        break;
                default:
                    break;
            }
        } else {
            firePresenterEvent(Events.SHOW_NOTIFICATION, getString(R.string.tInAppBillingNotSupported));
        }
    }

    /**
     * A feature is offered only when its feature setting is on and its auto-buy setting is off.
     * Both subscription items depend only on the subscription licensing setting.
     */
    public boolean isAvailableForPurchase(EPremiumFeaturesItem item) {
        switch (item) {
            case G729:
                return getSettings().getBool(ESetting.FeatureG729) && !getSettings().getBool(ESetting.FeatureAutoBuyG729);
            case IMPS:
                    return getSettings().getBool(ESetting.FeatureImps) && !getSettings().getBool(ESetting.FeatureAutoBuyImps);
            case BW:
                    return getSettings().getBool(ESetting.FeatureBroadWorks) && !getSettings().getBool(ESetting.FeatureAutoBuyBW);
            case Video:
                return getSettings().getBool(ESetting.FeatureVideo) && !getSettings().getBool(ESetting.FeatureAutoBuyVideo);
            case AMRWB:
                return getSettings().getBool(ESetting.FeatureAmrwb) && !getSettings().getBool(ESetting.FeatureAutoBuyAmrwb);
            case SubMonth:
                    case SubAnnual:
                return getSettings().getBool(ESetting.FeatureSubscriptionLicensing);
            default:
                return false;
        }
    }

    /**
     * BW and the two subscriptions are checked through billing purchases; the other features are
     * checked through the license controller.
     */
    public boolean isPurchased(EPremiumFeaturesItem item) {
        switch (item) {
            case G729:
                return getLicenseController().checkFeature(EFeature.G729);
            case IMPS:
                return getLicenseController().checkFeature(EFeature.IMPS);
            case BW:
                return getBillingCtrl().isPurchased(EBillingItem.BroadWorksFeature);
            case Video:
                return getLicenseController().checkFeature(EFeature.Video);
            case AMRWB:
                return getLicenseController().checkFeature(EFeature.AMRWB);
            case SubMonth:
                return getBillingCtrl().isPurchased(EBillingItem.SubscriptionLicenseMonthly);
            case SubAnnual:
                return getBillingCtrl().isPurchased(EBillingItem.SubscriptionLicenseAnnual);
            default:
                return false;
        }
    }

    /**
     * Long-press item details are offered only in debug mode.
     */
    public boolean showItemInfo() {
        return ClientConfig.get().isDebugMode();
    }

    /**
     * Returns an empty string when billing has no info for the item. Otherwise it returns title,
     * description, type name and price, separated by blank lines.
     */
    public String getItemInfo(EPremiumFeaturesItem item) {
        String itemInfo = "";

        BillingItemInfo info = null;
        switch (item) {
            case G729:
                info = getBillingCtrl().getInfo(EBillingItem.G729Codec);
                break;
            case IMPS:
                info = getBillingCtrl().getInfo(EBillingItem.IMPSFeature);
                break;
            case BW:
                info = getBillingCtrl().getInfo(EBillingItem.BroadWorksFeature);
                break;
            case Video:
                info = getBillingCtrl().getInfo(EBillingItem.VideoFeature);
                break;
            case AMRWB:
                info = getBillingCtrl().getInfo(EBillingItem.AMRWBCodec);
                break;
            case SubMonth:
                info = getBillingCtrl().getInfo(EBillingItem.SubscriptionLicenseMonthly);
                break;
            case SubAnnual:
                info = getBillingCtrl().getInfo(EBillingItem.SubscriptionLicenseAnnual);
                break;
            default:
                break;
        }

        if (info != null) {
            itemInfo += info.getTitle();
            itemInfo += "\n\n";
            itemInfo += info.getDescription();
            itemInfo += "\n\n";
            itemInfo += info.getType().name();
            itemInfo += "\n\n";
            itemInfo += info.getPrice();
        }

        return itemInfo;
    }

    /**
     * Shows notification for subscription items.
     * --> Subscription is active
     * --> Subscription expired
     */
    private void showSubscriptionNotification() {
        // Nothing is shown unless subscription licensing is on. A licensed state reports active,
        // and an unlicensed one reports expired only if the BillingWasSubscribed setting is set.
        // Since start() and every purchase state change call this, the message can appear more
        // than once.
        if (getBillingCtrl().isSubscriptionLicensingEnabled()) {
            if (getLicenseController().isLicensed()) {
                firePresenterEvent(Events.SHOW_NOTIFICATION, getString(R.string.tSubActive));
            } else if (getSettings().getBool(ESetting.BillingWasSubscribed)) {
                firePresenterEvent(Events.SHOW_NOTIFICATION, getString(R.string.tSubExpired));
            }
        }
    }

    /**
     * Will be true if subscription licensing
     * is enabled
     */
    public boolean isSubscriptionLicensing() {
        return getBillingCtrl().isSubscriptionLicensingEnabled();
    }

    /**
     * Initialisation and purchase state changes rebuild the list, and a purchase change also
     * re-reports the subscription status. The pending-notification and subscription-state
     * callbacks do nothing here.
     */
    private IBillingCtrlObserver mBillingCtrlObserver = new IBillingCtrlObserver() {
        @Override
        public void onInitialisationFinished() {
            // Applied here for updating visible purchased items!
            refreshItemList();
        }

        @Override
        public void onItemPurchasedStateChange(EBillingItem item, boolean isPurchased) {
            refreshItemList();
            showSubscriptionNotification();
        }

        @Override
        public void onBillingNotificationPending() {
        }

        @Override
        public void onSubscriptionStateChanged() {
        }
    };
}
