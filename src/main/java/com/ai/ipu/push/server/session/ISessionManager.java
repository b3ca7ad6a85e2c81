/*
 * Contract for storing, looking up and removing push sessions by account, and for checking that a
 * stored session is still valid.
 */
package com.ai.ipu.push.server.session;

import java.util.Collection;

public interface ISessionManager {

    public void putSession(String account, PushSession session);

    public PushSession getSession(String username);

    public void removeSession(String account);

    public Collection<PushSession> getSessions();

    public boolean containsSession(String account);
}
