/* Stand-in for the host platform's portal menu extension point. */
package kd.bos.portal.service;

import java.util.Set;

public interface IPortalAppMenuFacade {
    Set<String> getHideAppIds(Long userId);
}
