/*
 * The dev portal's record service: links forms to business units, gathers script debug data of an
 * open page, and grants or removes dev portal permissions. DevPortalServiceImpl implements it and
 * is registered with the host under META-INF/services.
 */
package kd.bos.devportal.api;

import java.util.List;
import java.util.Map;

import kd.bos.devportal.enums.AssignPermMode;
import kd.bos.devportal.enums.AuthorizeType;

public interface DevPortalService {

    void addFormDevportal(String formId, String unitID, String appId);

    Map<String, Object> initScriptDebug(String pageId);

    DevPortalServiceResult authorizeDevPortalPermission(List<Object> userIds, AuthorizeType authorizeType,
            AssignPermMode assignPermMode, List<Object> authorizeAppIds, List<Object> authorizeCloudIds);

    DevPortalServiceResult deleteDevPortalPermissionByUser(long userId);
}
