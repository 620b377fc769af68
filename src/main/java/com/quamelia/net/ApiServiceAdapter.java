/*
 * Builds Retrofit ApiService clients for one of three targets: the server base URL, the democlient
 * folder (with or without its plists subfolder), or any given URL. Each private constructor fills
 * only the RestAdapter field that its matching factory reads. The first two factories cache their
 * service in static fields, while the generic one builds a new client on each call.
 */
package com.quamelia.net;

import java.io.File;

import retrofit.RestAdapter;

public class ApiServiceAdapter {

    private RestAdapter adapter, adapterWithoutClient, adapterGeneric;

    private ApiServiceAdapter(String url, String temp) {
        adapterGeneric = new RestAdapter.Builder()
                .setEndpoint(url)
                .setLogLevel(RestAdapter.LogLevel.BASIC)
                .build();
    }

    private ApiServiceAdapter() {
        adapterWithoutClient = new RestAdapter.Builder()
                .setEndpoint(new NetUtils().getBaseURL())
                .setLogLevel(RestAdapter.LogLevel.BASIC)
                .build();
    }

    private static ApiService apiService;
    private static boolean apiServicePlists;
    private static ApiService apiGenericService;
    private static ApiService apiServiceWithoutClient;

    private ApiServiceAdapter(String clientName, boolean plists) {
        if (plists) {
            adapter = new RestAdapter.Builder()
                    .setEndpoint(new NetUtils().getBaseURL() + "clients" + File.separator + clientName + "/plists")
                    .setLogLevel(RestAdapter.LogLevel.BASIC)
                    .build();
        } else {
            adapter = new RestAdapter.Builder()
                    .setEndpoint(new NetUtils().getBaseURL() + "clients" + File.separator + clientName)
                    .setLogLevel(RestAdapter.LogLevel.BASIC)
                    .build();
        }
    }

    public static ApiService getInstance(boolean plists) {
        // Only one client-folder service is cached, together with the plists flag it was built
        // with. Calls that alternate true and false therefore rebuild the service each time.
        if (apiService == null || apiServicePlists != plists) {
            apiService = new ApiServiceAdapter("democlient", plists).adapter.create(ApiService.class);
            apiServicePlists = plists;
        }

        return apiService;
    }

    public static ApiService getInstanceWithoutClient() {
        if (apiServiceWithoutClient == null) {
            apiServiceWithoutClient = new ApiServiceAdapter().adapterWithoutClient.create(ApiService.class);
        }

        return apiServiceWithoutClient;
    }

    public static ApiService getInstanceGeneric(String url) {
        return new ApiServiceAdapter(url, null).adapterGeneric.create(ApiService.class);
    }

}
