/*
 * Helpers for the HTTP handler. They flatten query parameters into single values, copy request
 * cookies back into the response, and match a host against the configured limit list.
 */
package com.ai.ipu.push.server.util;

import com.ai.ipu.push.server.config.PushConfig;

import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.cookie.ServerCookieDecoder;
import io.netty.handler.codec.http.cookie.ServerCookieEncoder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * HTTP请求工具
 */
public class NettyHttpUtil {

    /**
     * 解析请求参数，每个参数取第一个值
     */
    public static Map<String, String> parseQuery(HttpRequest request) {
        return parseQuery(request.uri());
    }

    /**
     * Text before "?" is treated as the path, so a uri without "?" yields no parameters. Values
     * are percent-decoded, and a repeated name keeps only its first value; for example "/?a=1&a=2"
     * maps a to "1".
     */
    public static Map<String, String> parseQuery(String uri) {
        Map<String, String> params = new HashMap<String, String>();
        for (Map.Entry<String, List<String>> entry : new QueryStringDecoder(uri).parameters().entrySet()) {
            params.put(entry.getKey(), entry.getValue().get(0));
        }
        return params;
    }

    /**
     * 将请求的cookie设置回应答
     */
    public static void setCookies(HttpRequest request, FullHttpResponse response) {
        // Only the first Cookie header is read. Its cookies are strictly decoded and then
        // re-encoded, one Set-Cookie header per cookie.
        String cookies = request.headers().get(HttpHeaderNames.COOKIE);
        if (cookies != null) {
            response.headers().add(HttpHeaderNames.SET_COOKIE,
                    ServerCookieEncoder.STRICT.encode(ServerCookieDecoder.STRICT.decode(cookies)));
        }
    }

    /**
     * 是否为push-config.xml中limit-hosts所列的主机
     */
    public static boolean isHostLimit(String host) throws Exception {
        // Uses an exact string match against each entry's "host" value. An empty list matches
        // nothing, and a null host throws NullPointerException.
        for (Map<String, String> limitHost : PushConfig.getLimitHosts()) {
            if (host.equals(limitHost.get("host"))) {
                return true;
            }
        }
        return false;
    }
}
