package common;

import java.net.HttpURLConnection;
import java.net.URL;

import kotlin.jvm.functions.Function0;

import text.StringChecks;

/** Whether a URL answers: true when a GET gets a real HTTP status below 400 within a few seconds. */
public final class UrlTask implements Function0 {
    public final String url;

    public UrlTask(String url) {
        this.url = url;
    }

    @Override
    public Object invoke() {
        if (StringChecks.isBlank(url)) {
            return false;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            try {
                int status = connection.getResponseCode();
                return status >= 100 && status < 400;
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            return false;
        }
    }
}
