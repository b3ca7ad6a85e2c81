/*
 * Records and clears which server node each client is connected to, storing the route entity as
 * JSON under the client id in the client_route cache. That cache is the IPU cache when
 * client_route is configured as one, otherwise a wadeMem cache of that name. Unregistering removes
 * the entry only while it still points at this host and HTTP port. This way a client that has
 * since connected to another node keeps its route.
 */
package com.ai.ipu.push.server.route;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.cache.CacheFactory;
import com.ai.ipu.cache.ICache;
import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.mqtt.MqttServer;
import com.ai.ipu.push.server.util.IpUtil;
import com.alibaba.fastjson.JSON;

/**
 * 维护 clientId对应的路由信息
 */
public class ServerRouteManager {
	protected static final transient ILogger log = IpuLoggerFactory.createLogger(ServerRouteManager.class);
	public static final String CLIENT_ROUTE_CACHE = "client_route";

	/**
	 * 客户端每次登录，投入client_route缓存中
	 * 
	 * @param clientId
	 * @param routeEntity
	 * @return
	 */
	public static boolean registerRouteServer(String clientId, RouteEntity routeEntity) {
		// Turns false only when an exception is caught below.
		boolean isRegister = true;
		try {
			if (PushConfig.getEnableLog()) {
				log.debug("*****************write memcache begin**********************");
			}
			String routeEntityJson = JSON.toJSONString(routeEntity);
			ICache cache;
			if (!CacheFactory.isIpuCache(CLIENT_ROUTE_CACHE)) {
				cache = CacheFactory.getCache(CacheFactory.CacheType.wadeMem, CLIENT_ROUTE_CACHE);
			}
			else {
				cache = CacheFactory.getCache(CLIENT_ROUTE_CACHE);
			}

			if (PushConfig.getEnableLog()) {
				log.debug("*****************write memcache:[clientId]:[" + clientId + "],[route]:["
						+ routeEntityJson + "]**********************");
			}
			cache.put(clientId, routeEntityJson);
			// Each login also resets the "<clientId>_takePush" entry to 0 in the same cache.
			cache.put(clientId + "_takePush", 0);
			if (PushConfig.getEnableLog()) {
				log.debug("*****************write memcache end**********************");
			}
		} catch (Exception e) {
			log.error(MqttServer.getHttpPort() + " 注册客户端ID[" + clientId + "]异常", e);
			IpuUtility.error(MqttServer.getHttpPort() + " 注册客户端ID[" + clientId + "]异常");
			isRegister = false;
		}

		return isRegister;
	}

	/**
	 * 注销客户端
	 * 
	 * @param clientId
	 */
	public static void unregisterRouteServer(String clientId) {
		try {
			ICache cache;
			if (!CacheFactory.isIpuCache(CLIENT_ROUTE_CACHE)) {
				cache = CacheFactory.getCache(CacheFactory.CacheType.wadeMem, CLIENT_ROUTE_CACHE);
			}
			else {
				cache = CacheFactory.getCache(CLIENT_ROUTE_CACHE);
			}
			String routeEntityJson = (String) cache.get(clientId);
			if (routeEntityJson != null) {

				/* 这里做校验，是要校验归属那个服务节点 */
				RouteEntity routeEntity = JSON.parseObject(routeEntityJson, RouteEntity.class);
				// Ownership check: the stored host is compared case-insensitively with this
				// machine's address, and the stored port with this node's HTTP port, not its MQTT
				// port.
				if (IpUtil.getHostAddress().equalsIgnoreCase(routeEntity.getHost()) && MqttServer.getHttpPort() == routeEntity.getPort()) {
					cache.remove(clientId);
				}
				else {
					log.info(MqttServer.getHttpPort() + "[" + clientId + "]信息被更改,路由无法生成");
				}
			}
		} catch (Exception e) {
			log.error(MqttServer.getHttpPort() + " 注销客户端ID[" + clientId + "]异常", e);
			IpuUtility.error(MqttServer.getHttpPort() + " 注销客户端ID[" + clientId + "]异常");
		}
	}
}
