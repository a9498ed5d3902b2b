/*
 * Extends LocationMgr with promotion-page hooks: parsing a web view's response, closing that view
 * and giving its internal delegate.
 */
package com.privotec.publishingsdk.services;

import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;

public interface LocationMgrInternal extends LocationMgr {
    void promotionPageWebViewParseResponse(String results);
    void promotionPageCloseWebView();
    LocationInternalDelegate promotionPageGetInternalDelegate();
}
