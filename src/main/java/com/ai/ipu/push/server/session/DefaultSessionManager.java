/*
 * Keeps online push sessions in two static maps, account to session and session id to account,
 * plus a live count. Putting a session first removes any session already stored for that account,
 * so a reconnect replaces the old entry and the count stays at one per account. containsSession
 * treats a session as valid only when both maps agree, and removes the account otherwise.
 */
package com.ai.ipu.push.server.session;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class DefaultSessionManager implements ISessionManager {

    private static ConcurrentHashMap<String, PushSession> sessions = new ConcurrentHashMap<String, PushSession>();
    private static ConcurrentHashMap<String, String> accounts = new ConcurrentHashMap<String, String>();
    /**
     * Incremented only when a non-null session is stored, and decremented only when a stored
     * session is removed.
     */
    private static final AtomicInteger connectionsCounter = new AtomicInteger(0);
    private static ISessionManager sessionManager;
    
    private DefaultSessionManager() {
    }
    
    /**
     * All instances share the static maps, so every returned manager sees the same sessions.
     */
    public static ISessionManager getInstance() {
    	if(sessionManager == null) {
    		sessionManager = new DefaultSessionManager();
    	}
    	return sessionManager;
    }
    
    
    
    /**
     * 保存会话
     * 
     *@param acount
     *@param session
     */
    public void putSession(String acount, PushSession session) {
        // 重连时候先移除之前的
        if (getSession(acount) != null) removeSession(acount);

        if (session != null) {
            session.setAccount(acount);
            sessions.put(acount, session);
            // The reverse entry lets containsSession detect a session whose account mapping no
            // longer matches.
            accounts.put(session.getSessionId(), acount);

            connectionsCounter.incrementAndGet();
        }
    }

    /**
     * 获取会话
     * 
     *@param account
     *@return
     */
    public PushSession getSession(String account) {
        return sessions.get(account);
    }

    /**
     * 删除会话
     */
    public void removeSession(String account) {
        PushSession session = sessions.remove(account);
        if (session != null) {
            accounts.remove(session.getSessionId());
            connectionsCounter.decrementAndGet();
        }
    }

    /**
     * 获取所有在线session
     * 
     *@return
     */
    public Collection<PushSession> getSessions() {
        return sessions.values();
    }
 
    /**
     * 删除无效的会话
     * 
     *@param account
     *@return
     */
    public boolean containsSession(String account) {
        // 判断 session 是无效的
        PushSession session = sessions.get(account);
        if (session != null && account.equals(accounts.get(session.getSessionId()))) {
            return true;
        }
        else {
            removeSession(account);
            return false;
        }
    }
}
