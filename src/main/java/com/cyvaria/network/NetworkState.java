package com.cyvaria.network;

/**
 * Connectivity states. The NRGotNetwork variants below narrow NRGotNetwork down to the carrier in
 * use.
 */
public enum NetworkState {
    NullResponse,
    /**
     * 원격 통신 네트워크를 연결할 수 없음.
     */
    NRNoNetwork,

    /**
     * 원격 통신 서비스를 위한 Network Layer가 연결이 되고 통신을 할 수 있는 상태
     */
    NRGotNetwork,

    /**
     * 네트워크 상태가 알려지지 않음
     */
    NRUnknown,

    /**
     * 원격 통신 서비스를 이동망으로 제공받는 상태
     */
    NRGotNetworkMobile,

    /**
     * 원격 통신 서비스를 WiFi로 제공받는 상태
     */
    NRGotNetworkWiFi,

    /**
     * 원격 통신 서비스를 기타 망으로 제공받는 상태
     */
    NRGotNetworkOther,


}
