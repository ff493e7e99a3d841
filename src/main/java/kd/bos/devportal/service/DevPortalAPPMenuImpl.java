/*
 * Builds the set of app ids to hide from a user's portal menu from the development service's
 * switches. A fixed id is hidden when CDP is off, two more when the dev portal is not enabled, and
 * one further id on every pass that gets that far. The userId argument is not used.
 */
package kd.bos.devportal.service;

import java.util.HashSet;
import java.util.Set;

import kd.bos.devportal.api.IDevService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.portal.service.IPortalAppMenuFacade;
import kd.bos.service.ServiceFactory;

public class DevPortalAPPMenuImpl implements IPortalAppMenuFacade {
    private static Log log = LogFactory.getLog(DevPortalAPPMenuImpl.class);
    @Override
    public Set<String> getHideAppIds(Long userId) {
        Set<String> hideAppIds = new HashSet<>(1);
        try {
            IDevService devService = ServiceFactory.getService(IDevService.class);
            boolean enableCdp = devService.enableCdp();
            if (!enableCdp) {
                hideAppIds.add("4X2M/PG1XB08");
            }
            boolean enableDevPortal = devService.enableDevPortal();
            if (!enableDevPortal) {
                hideAppIds.add("83bfebc800003dac");
                hideAppIds.add("0P81P2BMNRN+");
            }
            hideAppIds.add("0MKR+6YKYTIV");

        } catch (Exception e) {
            log.error("DevPortalAPPMenuImpl.getHideAppIds", e);
        }
        return hideAppIds;

    }


}
