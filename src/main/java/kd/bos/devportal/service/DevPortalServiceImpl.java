/*
 * Manages developer-portal records: it links forms to business units, gathers debug data for the
 * custom script plugins of an open page, and grants or removes app and cloud isolation permissions
 * stored as bos_app_isolation rows. Granting checks the caller and the parameters, then sorts each
 * user's rows into update, insert and cover batches, saves each batch on its own, and collects the
 * accounts of any batch that fails. When DevportalVerify.isApart() is true, the caller may grant
 * only the apps and clouds it owns and may touch only the rows it created. Every grant or delete
 * ends by clearing the cached permissions of the users involved.
 */
package kd.bos.devportal.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.devportal.api.DevPortalService;
import kd.bos.devportal.api.DevPortalServiceResult;
import kd.bos.devportal.business.PermissionVerify;
import kd.bos.devportal.business.util.DevportalVerify;
import kd.bos.devportal.common.DevportalCache;
import kd.bos.devportal.enums.AssignPermMode;
import kd.bos.devportal.enums.AuthorizeType;
import kd.bos.devportal.service.result.DevPortalResultCodeEnum;
import kd.bos.devportal.service.result.DevPortalServiceResultBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.Plugin;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizScriptServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DevPortalServiceImpl implements DevPortalService {

	private static final String TXT_SCRIPTNUMBER = "txt_scriptnumber";
	private static final Log log = LogFactory.getLog(DevPortalServiceImpl.class);

	private static final String BOS_MSERVICE_DEVPORTAL = "bos-mservice-devportal";
	private static final String BOS_APP_ISOLATION = "bos_app_isolation";
	private static final String ISOLATIONAPP = "isolationapp";
	private static final String ISOLATIONCLOUD = "isolationcloud";

	@Override
	public void addFormDevportal(String formId, String unitID, String appId) {
		// Each call builds and saves a new relation row from the three ids as given; no existing
		// row is looked up first.
		DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bos_devportal_unitrelform");
		dynamicObject.set("bizapp", appId);
		dynamicObject.set("bizunit", unitID);
		dynamicObject.set("form", formId);
		SaveServiceHelper.save(new DynamicObject[] { dynamicObject });
	}

	@SuppressWarnings("deprecation")
	@Override
	public Map<String, Object> initScriptDebug(String pageId) {
		Map<String, Object> result = new HashMap<String, Object>();
		if (pageId == null || pageId.trim().length() <= 0) {
			result.put("success", Boolean.FALSE);
		} else {
			// The view is taken from the current session, so pageId must name a page open in that
			// session.
			IFormView view = SessionManager.getCurrent().getView(pageId);
			// 获取所有插件
			List<Plugin> plugins = view.getFormShowParameter().getFormConfig().getPlugins();
			// 获取当前表单ID
			String formId = view.getFormShowParameter().getFormId();

			QFilter[] filters = new QFilter[] { new QFilter("number", "=", formId) };
			// 获取元数据对象
			DynamicObject[] load = BusinessDataServiceHelper.load("bos_formmeta", "name,number", filters);

			// The form name and number are added only when a bos_formmeta row matches the form id;
			// a missing row leaves both keys absent but still reports success.
			if (load != null && load.length > 0) {
				result.put("formname", load[0].getLocaleString("name").getLocaleValue());
				result.put("formnumber", load[0].getString("number"));
			}

			int count = plugins.size();
			// The array is indexed like plugins, so a slot stays null for any plugin whose type is
			// not 1; those nulls go into the "in" filter below along with the resolved numbers.
			String[] scriptNumbers = new String[count];
			for (int i = 0; i < count; i++) {
				Plugin plugin = plugins.get(i);
				if (1 == plugin.getType()) { // 自定义插件代码
					scriptNumbers[i] = BizScriptServiceHelper.getScriptNumberByClassName(plugin.getClassName());
				}
			}

			// One query loads every matching script at once instead of one query per plugin.
			QFilter[] filtersScript = new QFilter[] {
					new QFilter(TXT_SCRIPTNUMBER, "in", scriptNumbers) };

			DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("ide_pluginscript",
					"txt_scriptname," + TXT_SCRIPTNUMBER + ",txt_scriptcontext_tag", filtersScript);

			List<Map<String, Object>> scripts = new ArrayList<Map<String, Object>>();

			// The outer loop runs in plugin order, so the scripts list follows plugin order. For
			// example, plugins [type 0, type 1 mapped to "S1"] give scriptNumbers [null, "S1"] and
			// one entry for "S1"; two plugins mapped to the same number give two entries.
			for (int i = 0; i < scriptNumbers.length; i++) {
				for (DynamicObject dynamicObject : dynamicObjects) {
					if (scriptNumbers[i] != null && scriptNumbers[i].equals(dynamicObject.getString(TXT_SCRIPTNUMBER))) {

						Map<String, Object> script = new HashMap<>();
						script.put("scriptnumber", dynamicObject.getString(TXT_SCRIPTNUMBER));
						script.put("scriptcode", dynamicObject.getString("txt_scriptcontext_tag"));
						scripts.add(script);
					}
				}
			}

			result.put("scripts", scripts);

			result.put("success", Boolean.TRUE);
		}

		return result;
	}

	@Override
	public DevPortalServiceResult authorizeDevPortalPermission (List <Object> userIds, AuthorizeType authorizeType, AssignPermMode assignPermMode, List <Object> authorizeAppIds, List <Object> authorizeCloudIds ) {
		if (!DevportalVerify.isApart() && !hasPermission()) {
			return DevPortalServiceResultBuilder.errorOf ( DevPortalResultCodeEnum.ERROR_NOPERMISSION ,
					ResManager.loadKDString("当前用户没有开发平台应用管理权限，授权失败。" ,
							"DevPortalServiceImpl_3" , BOS_MSERVICE_DEVPORTAL ) );
		}

		log.info ( "开发平台授权：授权用户信息：用户 id：{}，授权方式：{}，权限分配方式：{}，授权云：{}，授权应用：{}" ,
				userIds , authorizeType , assignPermMode ,
				authorizeCloudIds , authorizeAppIds );

		// Null id lists become empty lists before checkParams and getInsertDatas, which iterate
		// and call toArray on them without null checks.
		if (authorizeAppIds == null) {
			authorizeAppIds = new ArrayList <> ();
		}
		if (authorizeCloudIds == null) {
			authorizeCloudIds = new ArrayList <> ();
		}

		DevPortalServiceResult paramsCheckResult = checkParams ( userIds , authorizeType , assignPermMode , authorizeAppIds ,
				authorizeCloudIds );
		if (paramsCheckResult != null) {
			return paramsCheckResult;
		}

		// The three lists are filled by getInsertDatas: updateDatas holds existing rows extended
		// in APPEND mode, appendInsertDatas holds new rows for APPEND mode, and coverDatas holds
		// rows replaced or created in any other mode.
		List <DynamicObject> updateDatas = new ArrayList <> (8);
		List <DynamicObject> appendInsertDatas = new ArrayList <> (8);
		List <DynamicObject> coverDatas = new ArrayList <> (8);
		boolean success = true;
		List <Object> errorAccountIds = new ArrayList<> (8);

		MainEntityType bosAppIsolationEntityType = EntityMetadataCache.getDataEntityType ( BOS_APP_ISOLATION );

		ParamItems paramItems = new ParamItems ( authorizeAppIds , authorizeCloudIds , bosAppIsolationEntityType ,
				authorizeType , assignPermMode );

		getInsertDatas ( paramItems , userIds , appendInsertDatas , coverDatas , updateDatas );

		// Each batch is saved on its own, so a failure in one batch does not stop the others from
		// being saved; only the failed batch's accounts are reported.
		if (!updateDatas.isEmpty ()) {
			try {
				SaveServiceHelper.save ( updateDatas.toArray ( new DynamicObject[0] ) );
			} catch (Exception e) {
				log.error ( "分配权限出现异常，插入账号数据，更新已有数据，assignPermMode：{}，待插入用户：{}" ,
						assignPermMode , userIds , e );
				success = false;
				appendErrorAccount ( updateDatas, errorAccountIds );
			}
		}

		if (!appendInsertDatas.isEmpty ()) {
			try {
				SaveServiceHelper.save ( appendInsertDatas.toArray ( new DynamicObject[0] ) );
			} catch (Exception e) {
				log.error ( "分配权限出现异常，插入账号数据，插入新数据，assignPermMode：{}，待插入用户：{}" ,
						assignPermMode , userIds , e );
				success = false;
				appendErrorAccount ( appendInsertDatas, errorAccountIds );
			}
		}

		if (!coverDatas.isEmpty ()) {
			// Cover rows are saved in a new transaction that is marked for rollback when the save
			// throws, so a partly applied cover batch is undone.
			try(TXHandle tx = TX.requiresNew()){
				try {
					SaveServiceHelper.save ( coverDatas.toArray ( new DynamicObject[0] ) );
				} catch (Exception e) {
					tx.markRollback ();
					log.error ( "分配权限出现异常，插入账号数据，覆盖，插入新数据，assignPermMode：{}，待插入用户：{}" ,
							assignPermMode , userIds , e );
					success = false;
					appendErrorAccount ( coverDatas, errorAccountIds );
				}
			}
		}

		// The cache is cleared for every requested user even when a batch failed, so the next
		// permission read reflects whatever was actually saved.
		clearUserPermission ( userIds );

		if (success) {
			return DevPortalServiceResultBuilder
					.success ( ResManager.loadKDString ( "授权成功。" , "DevPortalServiceImpl_0" , BOS_MSERVICE_DEVPORTAL ) );
		} else {
			return DevPortalServiceResultBuilder.errorOf ( DevPortalResultCodeEnum.ERROR ,
					ResManager.loadKDString ( "授权失败，data数据为授权失败的人员id。" , "DevPortalServiceImpl_1" , BOS_MSERVICE_DEVPORTAL ) , errorAccountIds );
		}
	}

	@Override
	public DevPortalServiceResult deleteDevPortalPermissionByUser ( long userId ) {
		if(!DevportalVerify.isApart() && !hasPermission ()){
			return DevPortalServiceResultBuilder.errorOf ( DevPortalResultCodeEnum.ERROR_NOPERMISSION,
					ResManager.loadKDString ( "当前用户没有开发平台应用管理权限，删除授权失败。" ,
							"DevPortalServiceImpl_4" , BOS_MSERVICE_DEVPORTAL ) );
		}
		QFilter deleteFilter = new QFilter ( "account" , "=" , userId );
		if (DevportalVerify.isApart ()) {
			deleteFilter.and ( new QFilter ( "creater" , "=" ,
				RequestContext.get ().getCurrUserId () ) );
		}
		log.info ( "删除指定账户开发平台权限，用户 id：{}" , userId );
		DeleteServiceHelper.delete ( BOS_APP_ISOLATION , new QFilter[] { deleteFilter } );
		// The long is boxed to Long here, which is the type clearUserPermission casts each id to.
		List <Object> userIds = new ArrayList<> ();
		userIds.add ( userId );
		clearUserPermission ( userIds );
		return DevPortalServiceResultBuilder.success (
				ResManager.loadKDString ( "删除成功。" ,
						"DevPortalServiceImpl_2" , BOS_MSERVICE_DEVPORTAL ) );
	}

	/**
	 * Bundles the request values and the isolation entity type so getInsertDatas can take them as
	 * one argument.
	 */
	static class ParamItems {

		List <Object> authorizeAppIds;
		List <Object> authorizeCloudIds;
		AuthorizeType authorizeType;
		AssignPermMode assignPermMode;
		MainEntityType bosAppIsolationEntityType;

		public ParamItems ( List <Object> authorizeAppIds , List <Object> authorizeCloudIds ,
		                    MainEntityType bosAppIsolationEntityType , AuthorizeType authorizeType ,
		                    AssignPermMode assignPermMode ) {
			this.authorizeAppIds = authorizeAppIds;
			this.authorizeCloudIds = authorizeCloudIds;
			this.bosAppIsolationEntityType = bosAppIsolationEntityType;
			this.authorizeType = authorizeType;
			this.assignPermMode = assignPermMode;
		}
	}

	/**
	 * Returns null when the parameters pass, otherwise the error result for the first failed
	 * check. Ownership is checked only when isApart() is true; in the other mode any app or cloud
	 * id is accepted.
	 */
	private DevPortalServiceResult checkParams ( List <Object> userIds , AuthorizeType authorizeType ,
	                                             AssignPermMode assignPermMode , List <Object> authorizeAppIds ,
	                                             List <Object> authorizeCloudIds ) {
		if (userIds == null || userIds.isEmpty ()) {
			log.info ( "用户id（userIds）为空。" );
			return DevPortalServiceResultBuilder.errorOf ( DevPortalResultCodeEnum.ERROR_PARAM ,
					ResManager.loadKDString ( "用户id（userIds）为空。" , "DevPortalServiceImpl_5" , BOS_MSERVICE_DEVPORTAL ) );
		}
		if (authorizeType == null) {
			log.info ( "授权方式（authorizeType）为空。" );
			return DevPortalServiceResultBuilder.errorOf ( DevPortalResultCodeEnum.ERROR_PARAM ,
					ResManager.loadKDString ( "授权方式（authorizeType）为空。" , "DevPortalServiceImpl_6" , BOS_MSERVICE_DEVPORTAL ) );
		}
		if (assignPermMode == null) {
			log.info ( "分配权限方式（assignPermMode）为空。" );
			return DevPortalServiceResultBuilder.errorOf ( DevPortalResultCodeEnum.ERROR_PARAM ,
					ResManager.loadKDString ( "分配权限方式（assignPermMode）为空。" , "DevPortalServiceImpl_7" , BOS_MSERVICE_DEVPORTAL ) );
		}

		if (DevportalVerify.isApart ()) {
			long currUserId = RequestContext.get ().getCurrUserId ();

			if (AuthorizeType.authorizeApp == authorizeType) {
				return checkApp ( currUserId , authorizeAppIds );
			} else if (AuthorizeType.authorizeCloud == authorizeType) {
				return checkCloud ( currUserId , authorizeCloudIds );
			} else {
				// For the combined type both sets are checked and the app error wins when both
				// fail.
				DevPortalServiceResult checkAppResult = checkApp ( currUserId , authorizeAppIds );
				DevPortalServiceResult checkCloudResult = checkCloud ( currUserId , authorizeCloudIds );
				return checkAppResult != null ? checkAppResult : checkCloudResult;
			}
		}

		return null;
	}

	private DevPortalServiceResult checkApp (long currUserId, List <Object> authorizeAppIds) {
		Set <String> currentUserAppIds = DevportalVerify.getAppByUser ( currUserId );
		boolean isContainsAllList = isContainsAllList ( currentUserAppIds, authorizeAppIds );
		if (!isContainsAllList) {
			return DevPortalServiceResultBuilder.errorOf ( DevPortalResultCodeEnum.ERROR_PARAM ,
					ResManager.loadKDString ( "分权管控模式下，仅支持授权当前登录用户创建的业务应用。" ,
							"DevPortalServiceImpl_8" , BOS_MSERVICE_DEVPORTAL ) );
			}
		return null;
	}

	private DevPortalServiceResult checkCloud (long currUserId, List <Object> authorizeCloudIds) {
		Set <String> currentUserCloudIds = DevportalVerify.getCloudByUser ( currUserId );
		boolean isContainsAllList = isContainsAllList ( currentUserCloudIds, authorizeCloudIds );
		if (!isContainsAllList) {
			return DevPortalServiceResultBuilder.errorOf ( DevPortalResultCodeEnum.ERROR_PARAM ,
					ResManager.loadKDString ( "分权管控模式下，仅支持授权当前登录用户创建的业务云。" ,
									"DevPortalServiceImpl_9" ,
									BOS_MSERVICE_DEVPORTAL ) );
		}
		return null;
	}

	/**
	 * Returns true when every item, turned into a String, is in sourceSet; an empty list gives
	 * true. For example, set {"100","200"} with list [100L] compares "100" and returns true, while
	 * [100L, 300L] stops at "300" and returns false.
	 */
	private boolean isContainsAllList (Set <String> sourceSet, List<Object> listObj) {
		boolean isContains = true;
		for (Object item : listObj) {
			String itemStr = String.valueOf ( item );
			if (!sourceSet.contains ( itemStr )) {
				isContains = false;
				break;
			}
		}
		return isContains;
	}

	/**
	 * Fills the three output lists for each account that loads from userIds. APPEND mode extends
	 * or creates one row per account. Every other mode replaces the collections of the existing
	 * rows or creates a new row; when isApart() is true it only looks at the row the caller
	 * created.
	 */
	private void getInsertDatas ( ParamItems paramItems, List <Object> userIds, List <DynamicObject> appendInsertDatas,
			List <DynamicObject> coverDatas, List <DynamicObject> updateDatas ) {

		MulBasedataProp isolationAppProp = (MulBasedataProp) paramItems.bosAppIsolationEntityType.getProperty(ISOLATIONAPP);
		MulBasedataProp isolationCloudProp = (MulBasedataProp) paramItems.bosAppIsolationEntityType.getProperty(ISOLATIONCLOUD);
		BasedataProp accountProp = (BasedataProp) paramItems.bosAppIsolationEntityType.getProperty("account");
		// Accounts are loaded through the type referenced by the "account" property, so each row
		// below receives the loaded account object and its key.
		DynamicObject[] insertDataUser = BusinessDataServiceHelper.load ( userIds.toArray () , accountProp.getDynamicComplexPropertyType () );

		if (insertDataUser != null) {
			for (DynamicObject account : insertDataUser) {
				Object accountId = account.getPkValue ();

				// 更新数据、插入新数据
				if (AssignPermMode.APPEND == paramItems.assignPermMode) {
					// The row is found by account, and also by creator when isApart() is true, so
					// the caller never changes another creator's row.
					QFilter qFilter = new QFilter ( "account" , "=" , accountId );
					if (DevportalVerify.isApart ()) {
						long currUserId = RequestContext.get ().getCurrUserId ();
						qFilter.and ( new QFilter ( "creater" , "=" , currUserId ) );
					}
					DynamicObject dbData = BusinessDataServiceHelper
							.loadSingle ( BOS_APP_ISOLATION , new QFilter[] { qFilter } );
					// 有数据，更新数据
					if (dbData != null) {
						// Only the collections chosen by authorizeType are extended; the other
						// collection of the row keeps its current items.
						if (AuthorizeType.authorizeApp == paramItems.authorizeType) {
							//追加隔离应用
							appendMulBaseDataForTargetDBData ( paramItems.authorizeAppIds , isolationAppProp , dbData );
						} else if (AuthorizeType.authorizeCloud == paramItems.authorizeType) {
							//追加隔离云
							appendMulBaseDataForTargetDBData ( paramItems.authorizeCloudIds , isolationCloudProp , dbData );
						} else if (AuthorizeType.authorizeAppAndCloud == paramItems.authorizeType) {
							appendMulBaseDataForTargetDBData ( paramItems.authorizeAppIds , isolationAppProp , dbData );
							appendMulBaseDataForTargetDBData ( paramItems.authorizeCloudIds , isolationCloudProp , dbData );
						}
						updateDatas.add ( dbData );
					} else {
						// 无数据，插入数据
						DynamicObject insertData = createInsertData ( paramItems.bosAppIsolationEntityType , account ,
								isolationAppProp , paramItems.authorizeAppIds , isolationCloudProp , paramItems.authorizeCloudIds , paramItems.authorizeType );
						appendInsertDatas.add ( insertData );
					}
				}
				// 覆盖、插入新数据
				else {
					// Both maps are loaded whatever authorizeType is, although only the ones
					// matching the type are used below.
					Map <Object , DynamicObject> needCoverApps = BusinessDataServiceHelper
							.loadFromCache ( paramItems.authorizeAppIds.toArray () , isolationAppProp.getBaseEntityId () );
					Map <Object , DynamicObject> needCoverClouds = BusinessDataServiceHelper
							.loadFromCache ( paramItems.authorizeCloudIds.toArray () , isolationCloudProp.getBaseEntityId () );
					QFilter qFilter = new QFilter ( "account" , "=" , accountId );
					// 分权管控，如果，只有本人创建的删除，再添加本人创建的数据
					if (DevportalVerify.isApart ()) {
						long currUserId = RequestContext.get ().getCurrUserId ();
						qFilter.and ( new QFilter ( "creater" , "=" , currUserId ) );
						DynamicObject dbData = BusinessDataServiceHelper
								.loadSingle ( BOS_APP_ISOLATION , new QFilter[] { qFilter } );
						if (dbData != null) {
							if (AuthorizeType.authorizeApp == paramItems.authorizeType) {
								//覆盖隔离应用
								coverMulBaseDataForTargetDBData ( needCoverApps , isolationAppProp , dbData );
							} else if (AuthorizeType.authorizeCloud == paramItems.authorizeType) {
								//覆盖隔离云
								coverMulBaseDataForTargetDBData ( needCoverClouds , isolationCloudProp , dbData );
							} else if (AuthorizeType.authorizeAppAndCloud == paramItems.authorizeType) {
								//覆盖隔离云、应用
								coverMulBaseDataForTargetDBData ( needCoverApps , isolationAppProp , dbData );
								coverMulBaseDataForTargetDBData ( needCoverClouds , isolationCloudProp , dbData );
							}
							coverDatas.add ( dbData );
						} else {
							// 无数据，插入新数据
							DynamicObject insertData = createInsertData ( paramItems.bosAppIsolationEntityType , account ,
								isolationAppProp , paramItems.authorizeAppIds , isolationCloudProp , paramItems.authorizeCloudIds,
									paramItems.authorizeType );
							coverDatas.add ( insertData );
						}
					} else {
						// The cached map is used only to collect primary keys; the rows are then
						// loaded again through load with the isolation entity type, and those
						// loaded objects are changed and saved.
						Map <Object , DynamicObject> theAccountDatas = BusinessDataServiceHelper
							.loadFromCache ( BOS_APP_ISOLATION , new QFilter[] { qFilter } );

						if (theAccountDatas != null && !theAccountDatas.isEmpty ()) {
							List<Object> coverDataIds = new ArrayList<> ( theAccountDatas.size () );
							for (Map.Entry<Object , DynamicObject> entry : theAccountDatas.entrySet ()) {
								DynamicObject value = entry.getValue ();
								coverDataIds.add ( value.getPkValue () );
							}

							DynamicObject[] dbDatas = BusinessDataServiceHelper.load ( coverDataIds.toArray () ,
									paramItems.bosAppIsolationEntityType );
							// Without isApart() every row of the account is covered, including
							// rows created by other users.
							for (DynamicObject dbData : dbDatas) {
								if (AuthorizeType.authorizeApp == paramItems.authorizeType) {
									//覆盖隔离应用
									coverMulBaseDataForTargetDBData ( needCoverApps , isolationAppProp , dbData );
								} else if (AuthorizeType.authorizeCloud == paramItems.authorizeType) {
									//覆盖隔离云
									coverMulBaseDataForTargetDBData ( needCoverClouds , isolationCloudProp , dbData );
								} else if (AuthorizeType.authorizeAppAndCloud == paramItems.authorizeType) {
									//覆盖隔离云、应用
									coverMulBaseDataForTargetDBData ( needCoverApps , isolationAppProp , dbData );
									coverMulBaseDataForTargetDBData ( needCoverClouds , isolationCloudProp , dbData );
								}
								coverDatas.add ( dbData );
							}
						} else {
							// 无数据，插入新数据
							DynamicObject insertData = createInsertData ( paramItems.bosAppIsolationEntityType , account ,
									isolationAppProp , paramItems.authorizeAppIds , isolationCloudProp , paramItems.authorizeCloudIds,
									paramItems.authorizeType );
							coverDatas.add ( insertData );
						}
					}
				}
			}
		}
	}
	/**
	 * Empties the collection and refills it with one item per map entry, setting both the object
	 * and its key. A null map leaves the collection empty, so covering with no ids removes all
	 * items of that kind.
	 */
	private void coverMulBaseDataForTargetDBData(Map <Object , DynamicObject> needCoverDatas,
			MulBasedataProp mulBasedataProp, DynamicObject dbData) {
		DynamicObjectCollection mulBasedataCollection = dbData.getDynamicObjectCollection ( mulBasedataProp );
		mulBasedataCollection.clear ();

		if (needCoverDatas != null) {
			for (Map.Entry<Object , DynamicObject> coverData : needCoverDatas.entrySet ()) {
				DynamicObject data = new DynamicObject ( mulBasedataProp.getDynamicCollectionItemPropertyType () );
				data.set ( "fbasedataid" , coverData.getValue () );
				data.set ( "fbasedataid_id" , coverData.getKey () );
				mulBasedataCollection.add ( data );
			}
		}
	}

	private void appendMulBaseDataForTargetDBData (List <Object> selectedIsolationDataIds,
			MulBasedataProp mulBasedataProp, DynamicObject dbData) {
		DynamicObjectCollection dbMulBaseDataCollection = dbData.getDynamicObjectCollection ( mulBasedataProp );
		// The ids already stored are read from the collection so that only missing ids are added;
		// the check uses List.contains, which compares with equals.
		List<Object> dbMulBaseDataIds = mulBasedataProp.getRefBasedataPkValues ( dbMulBaseDataCollection );

		List<Object> needAppendDataIds = new ArrayList<> (8);
		for (Object selectedIsolationDataId : selectedIsolationDataIds) {
			if (!dbMulBaseDataIds.contains ( selectedIsolationDataId )) {
				needAppendDataIds.add ( selectedIsolationDataId );
			}
		}

		// For example, stored ids [10, 20] and selected ids [20, 30] give needAppendDataIds [30],
		// so one item is loaded and added and nothing is removed.
		Map <Object , DynamicObject> needAppendDatas = BusinessDataServiceHelper
				.loadFromCache ( needAppendDataIds.toArray () , mulBasedataProp.getBaseEntityId () );
		if (needAppendDatas != null) {
			for (Map.Entry<Object , DynamicObject> needAppendData : needAppendDatas.entrySet ()) {
				DynamicObject appendData = new DynamicObject ( mulBasedataProp.getDynamicCollectionItemPropertyType () );
				appendData.set ( "fbasedataid" , needAppendData.getValue () );
				appendData.set ( "fbasedataid_id" , needAppendData.getKey () );
				dbMulBaseDataCollection.add ( appendData );
			}
		}
	}

	/**
	 * Builds an unsaved isolation row for the account with the current user as creator and both
	 * collections attached. The collections stay empty unless authorizeType selects them.
	 */
	private DynamicObject createInsertData (MainEntityType bosAppIsolationEntityType, DynamicObject account,
			MulBasedataProp isolationAppProp, List <Object> authorizeAppIds,
			MulBasedataProp isolationCloudProp, List <Object> authorizeCloudIds, AuthorizeType authorizeType) {
		DynamicObject insertData = new DynamicObject ( bosAppIsolationEntityType );
		insertData.set ( "accounttype" , "sys" );
		insertData.set ( "account" , account );
		insertData.set ( "account_id" , account.getPkValue () );

		// The creator is looked up from the bos_user cache by the current user id; the key is also
		// set directly so the id is stored even if the lookup map has no entry for it.
		Map <Object , DynamicObject> creator = BusinessDataServiceHelper
				.loadFromCache ( new Object[] { RequestContext.get ().getCurrUserId () } , "bos_user" );
		insertData.set ( "creater" , creator.get ( RequestContext.get ().getCurrUserId () ) );
		insertData.set ( "creater_id" , RequestContext.get ().getCurrUserId () );
		// The admin flag records whether the current user passes PermissionVerify at the moment
		// the row is built.
		insertData.set ( "admin" , new PermissionVerify ().hasPermission () );
		DynamicObjectCollection isolationAppCollection = new MulBasedataDynamicObjectCollection (
				isolationAppProp.getDynamicCollectionItemPropertyType () , insertData );
		insertData.set ( ISOLATIONAPP , isolationAppCollection );
		DynamicObjectCollection isolationCloudCollection = new MulBasedataDynamicObjectCollection (
				isolationCloudProp.getDynamicCollectionItemPropertyType () , insertData );
		insertData.set ( ISOLATIONCLOUD , isolationCloudCollection );

		if (AuthorizeType.authorizeApp == authorizeType) {
			addItemToMulBasedataCollection ( authorizeAppIds , isolationAppProp , isolationAppCollection );
		} else if (AuthorizeType.authorizeCloud == authorizeType) {
			addItemToMulBasedataCollection ( authorizeCloudIds , isolationCloudProp , isolationCloudCollection );
		} else if (AuthorizeType.authorizeAppAndCloud == authorizeType) {
			addItemToMulBasedataCollection ( authorizeAppIds , isolationAppProp , isolationAppCollection );
			addItemToMulBasedataCollection ( authorizeCloudIds , isolationCloudProp , isolationCloudCollection );
		}
		return insertData;
	}

	/**
	 * Serves both the app and the cloud collections. Each object loaded for the given ids gets one
	 * new item holding the object and its key, so ids that do not load add nothing.
	 */
	private void addItemToMulBasedataCollection(List <Object> authorizeIds,
			MulBasedataProp isolationProp, DynamicObjectCollection mulBasedataCollection) {
		DynamicObject[] authorizeDatas = BusinessDataServiceHelper
				.load ( authorizeIds.toArray () , isolationProp.getComplexType () );
		if (authorizeDatas != null) {
			for (DynamicObject selectedData : authorizeDatas) {
				DynamicObject isolationData = mulBasedataCollection.addNew ();
				isolationData.set ( "fbasedataid" , selectedData );
				isolationData.set ( "fbasedataid_id" , selectedData.getPkValue () );
			}
		}
	}

	/**
	 * Adds the account key of every row in the failed batch, since a batch fails as a whole; rows
	 * without an account are skipped.
	 */
	private void appendErrorAccount(List <DynamicObject> datas, List <Object> errorAccountIds) {
		if (datas != null) {
			for (DynamicObject data : datas) {
				DynamicObject account = data.getDynamicObject ( "account" );
				if (account != null) {
					Object pkValue = account.getPkValue ();
					errorAccountIds.add ( pkValue );
				}
			}
		}
	}

	/**
	 * Clears the cached permission of each user for the current governance mode; nothing is
	 * cleared when the dev_governance_mode parameter is null. Every id must be a Long, because
	 * each one is cast before use.
	 */
	private void clearUserPermission ( List<Object> modifyUserIds ) {
		Object devMode = DevportalVerify.getParameter ( "dev_governance_mode" );
		if (devMode == null) return;
		String mode = ( String ) devMode;
		for (Object userIdObj : modifyUserIds) {
			Long userId = ( Long ) userIdObj;
			DevportalCache.clearPermission ( userId , mode );
		}
	}

	/**
	 * Creates a new PermissionVerify on each call; nothing is cached here.
	 */
	private boolean hasPermission () {
		return new PermissionVerify ().hasPermission ();
	}

}
