package com.lanvino.common.controller.settings.gui

/**
 * The interface elements whose visibility is set per brand, per provisioning and per account
 * template (see GuiVisibilityStore). Settings of a BroadWorks service sit in that service's
 * screen, which is their [parent]; hiding the screen hides them with it.
 */
enum class EGuiElement(override val parent: IGuiElement? = null) : IGuiElement {
    // About screen
    AboutCopyRightsLicensors,
    AboutCounterPathCopyRights,
    CallStatisticsSystemMenu,
    CoBrandingLogo,
    OPUSFB,
    OPUSFB_Wifi,

    // Accounts and login
    Accounts,
    AddAccountButton,
    RootAccountPrefScreen,
    AutoLogin,
    ProvSkipButton,
    ProvisionLogout,
    WizardCheckBox,
    WizardLeftButton,

    // Call screen
    CallControlTransfer,

    // BroadWorks service screens
    BroadworksAnywhere,
    BroadworksCallForwardAlways,
    BroadworksCallForwardBusy,
    BroadworksCallForwardNoAnswer,
    BroadworksDoNotDisturb,
    BroadworksRemoteOffice,
    BroadworksSimultaneousRing,

    // BroadWorks settings
    BWXspServer,
    BWChooseAccount,
    BWUsername,
    BWPassword,
    BWEnterpriseCallsEnabled,
    BWAnywhereEnabled(BroadworksAnywhere),
    BWAnywhereNumbers(BroadworksAnywhere),
    BWCFAlwaysEnabled(BroadworksCallForwardAlways),
    BWCFAlwaysNumber(BroadworksCallForwardAlways),
    BWCFAlwaysRingSplash(BroadworksCallForwardAlways),
    BWCFBusyEnabled(BroadworksCallForwardBusy),
    BWCFBusyNumber(BroadworksCallForwardBusy),
    BWCFNoAnswerEnabled(BroadworksCallForwardNoAnswer),
    BWCFNoAnswerNumber(BroadworksCallForwardNoAnswer),
    BWCFNoAnswerNumOfRings(BroadworksCallForwardNoAnswer),
    BWDndEnabled(BroadworksDoNotDisturb),
    BWDndRingSplash(BroadworksDoNotDisturb),
    BWRemoteOfficeEnabled(BroadworksRemoteOffice),
    BWRemoteOfficeNumber(BroadworksRemoteOffice),
    BWSimultaneousRingEnabled(BroadworksSimultaneousRing),
    BWSimultaneousRingNumbers(BroadworksSimultaneousRing),
    BWSimultaneousRingDoNotRingOnCall(BroadworksSimultaneousRing),

    // Colour picker rows, one per brand colour setting of the same name
    ColorAboutText,
    ColorAuxNavBar,
    ColorBrandDefault,
    ColorBrandTint,
    ColorCallBackground,
    ColorCallKeypadBackground,
    ColorCallNavBar,
    ColorCallText,
    ColorFilterIcon,
    ColorNavBar,
    ColorPhoneBackground,
    ColorPhoneBackgroundDividers,
    ColorPhoneBackgroundExt,
    ColorPhoneCall,
    ColorPhoneNumberBackground,
    ColorPhoneNumberText,
    ColorPhoneSelection,
    ColorPhoneText,
    ColorSegControl,
    ColorSelection,
    ColorTabBar,
    ColorTabIcon
}
