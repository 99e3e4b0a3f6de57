/*
 * Wraps a push-key record as a queue item for the database agent. It adds the key's delivery type
 * and a flag telling whether the record updates existing data. Constructors either take the type
 * as given or derive it from which keys are filled in the record they copy.
 */
package com.telvetia.pushserver.db.queue;

import com.telvetia.platform.queue.bean.QueueItem;
import com.telvetia.pushserver.core.pushkey.PushKeyType;

import java.io.Serializable;

public class PushKeyItem extends com.telvetia.pushserver.core.key.PushKeyItem
    implements QueueItem, Serializable {
  private static final long serialVersionUID = 7516851271120084710L;
  private PushKeyType pushType;
  /**
   * Defaults to false, and the copying constructor that takes no flag keeps that default.
   */
  private boolean isUpdate = false; // is update

  public PushKeyItem(PushKeyType pushType, String pushKey, boolean isUpdate) {
    super();
    this.pushType = pushType;
    this.isUpdate = isUpdate;
    // Only the key field that matches the given type receives pushKey; any other type, such as
    // GCMAPNS, leaves every key unset.
    switch (pushType) {
      case PPC:
        setPrivatePushKey(pushKey);
        break;
      case GCM:
        setGcmPushKey(pushKey);
        break;
      case APNS:
        setApnsPushKey(pushKey);
        break;
      default:
        break;
    }
  }

  public PushKeyItem(com.telvetia.pushserver.core.key.PushKeyItem pushKeyItem) {
    super(pushKeyItem.getSvcName(), pushKeyItem.getUuid(), pushKeyItem.getPrivatePushKey(),
        pushKeyItem.getApnsPushKey(), pushKeyItem.getGcmPushKey(), pushKeyItem.getLocale(),
        pushKeyItem.getServerInfo());
    // A key counts as present unless it equals the empty string, so a null key also counts as
    // present. Example: GCM empty and APNS set gives APNS; both empty gives PPC.
    if (!"".equals(pushKeyItem.getGcmPushKey()) && !"".equals(pushKeyItem.getApnsPushKey())) {
      pushType = PushKeyType.GCMAPNS;
    } else if (!"".equals(pushKeyItem.getApnsPushKey())) {
      pushType = PushKeyType.APNS;
    } else if (!"".equals(pushKeyItem.getGcmPushKey())) {
      pushType = PushKeyType.GCM;
    } else {
      pushType = PushKeyType.PPC;
    }

  }

  public PushKeyItem(com.telvetia.pushserver.core.key.PushKeyItem pushKeyItem, boolean isUpdate) {
    super(pushKeyItem.getSvcName(), pushKeyItem.getUuid(), pushKeyItem.getPrivatePushKey(),
        pushKeyItem.getApnsPushKey(), pushKeyItem.getGcmPushKey(), pushKeyItem.getLocale(),
        pushKeyItem.getServerInfo());
    this.isUpdate = isUpdate;
    // Same derivation as the one-argument copy constructor; only the update flag differs.
    if (!"".equals(pushKeyItem.getGcmPushKey()) && !"".equals(pushKeyItem.getApnsPushKey())) {
      pushType = PushKeyType.GCMAPNS;
    } else if (!"".equals(pushKeyItem.getApnsPushKey())) {
      pushType = PushKeyType.APNS;
    } else if (!"".equals(pushKeyItem.getGcmPushKey())) {
      pushType = PushKeyType.GCM;
    } else {
      pushType = PushKeyType.PPC;
    }
  }

  public PushKeyItem(String svcName, String privatePushKey, String apnsPushKey, String gcmPushKey,
      PushKeyType pushType, int locale, boolean isUpdate) {
    // The type is stored as given, without checking it against which keys are non-empty.
    super(svcName, privatePushKey, apnsPushKey, gcmPushKey, locale);
    this.pushType = pushType;
    this.isUpdate = isUpdate;
  }

  public PushKeyItem(String svcName, String privatePushKey, String apnsPushKey, String gcmPushKey,
      PushKeyType pushType, boolean isUpdate) {
    super(svcName, privatePushKey, apnsPushKey, gcmPushKey);
    this.pushType = pushType;
    this.isUpdate = isUpdate;
  }


  public PushKeyType getPushType() {
    return pushType;
  }

  public void setPushType(PushKeyType pushType) {
    this.pushType = pushType;
  }

  public boolean isUpdate() {
    return isUpdate;
  }

}
