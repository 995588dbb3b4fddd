package com.lanvanex.konect.sdk;

/**
 * The SDK's own type for the callback that receives launch notifications.
 */
interface CallbackHandler extends IKonectNotificationsCallback {
}
