/*
 * Boots the sync client for one application: it resolves the app name, initializes the shared
 * GlobalContext, starts the heartbeat report, and under work model 1 builds the path container,
 * seeds it from the locally cached .config file, starts the relation report and registers
 * FilePublishListener for pushed updates. All client state lives in GlobalContext, so init must
 * run before addPath or any other component reads the context. Any other work model only logs an
 * error, after the heartbeat has already started.
 */
package com.taobao.filesync.client;

import com.taobao.filesync.client.file.FilePublishListener;
import com.taobao.filesync.client.file.LocalFileOperator;
import com.taobao.filesync.client.report.HeartBeatReport;
import com.taobao.filesync.client.report.RelationReport;
import com.taobao.filesync.client.util.GlobalConfiguration;
import com.taobao.filesync.client.util.GlobalContext;
import com.taobao.filesync.client.util.LoggerUtil;
import com.taobao.filesync.client.util.MD5Util;
import com.taobao.filesync.client.util.PathContainer;
import com.taobao.middleware.logger.Logger;

import java.io.File;

import org.apache.commons.lang.StringUtils;

public class FileSyncFacade {
    
    private static final Logger logger = LoggerUtil.getLogger();
    
    private String appName;
    
    private String contextPath;
    
    /**
     * no-args constructor
     */
    public FileSyncFacade() {
    };
    
    /**
     * 
     * constructor with args
     * 
     * @param contextPath context path
     */
    public FileSyncFacade(String contextPath) {
        this.contextPath = contextPath;
        // init runs straight away here, so setAppName cannot take effect first; with this
        // constructor the name must come from the project.name system property.
        init();
    }
    
    /**
     * init the client and create the tms paths.
     */
    public void init() {
        
        // A name set through setAppName wins; the system property is only a fallback when the
        // field is null, empty or whitespace.
        if (StringUtils.isBlank(appName)) {
            appName = this.getAppName();
        }
        if (StringUtils.isBlank(appName)) {
            throw new RuntimeException("appName must not be null. please set jvm parameter -Dproject.name=${appName}");
        }
        
        // Must precede every getInstance call below, which read the context created here.
        GlobalContext.init(appName);
        
        GlobalConfiguration globalConfiguration = GlobalContext.getInstance().getGlobalConfiguration();
        
        // start heart beat report
        HeartBeatReport heartBeatReport = new HeartBeatReport();
        // Started before the work model is checked, so the heartbeat runs even when the model is
        // unsupported.
        heartBeatReport.start();
        
        int workModel = globalConfiguration.getWorkModel();
        logger.warn("filesync-client in pandora container start with model [{}].", workModel);
        if (workModel == 1) {
            
            PathContainer pathContainer = new PathContainer();
            GlobalContext.getInstance().setPathContainer(pathContainer);
            
            // read config from local file system
            File configFile = new File(globalConfiguration.getTmsFileBasePath(), ".config");
            // The cached config's MD5 is stored before FilePublishListener is registered, so a
            // first push identical to the cached copy is ignored instead of fetching every file
            // again.
            if (configFile.exists()) {
                String latestConfig = LocalFileOperator.readByAbsolutePath(configFile.getAbsolutePath(),
                    "UTF-8");
                String latestConfigMD5 = MD5Util.getInstance().getMD5String(latestConfig, "UTF-8");
                logger.warn("load local diamond config from local filesystem. path is [{}].", configFile.getAbsolutePath());
                GlobalContext.getInstance().setLatestConfigMD5(latestConfigMD5);
                pathContainer.initByLatestConfig(latestConfig);
            }
            else {
                logger.warn("there is no diamond config in local filesystem. path is [{}].", configFile.getAbsolutePath());
            }
            
            // start relation report
            RelationReport relationReport = new RelationReport();
            relationReport.start();
            
            // listen the diamond and listen for trigger event to sync file with tms.
            new FilePublishListener();
        }
        else {
            logger.error("NOT-SUPPORTED-WORK-MODEL", "filesync-client in pandora container is not support this model [{}].",
                workModel);
        }
    }
    
    private String getAppName() {
        return System.getProperty("project.name");
    }

    /**
     * setter method
     * 
     * @param appName
     */
    public void setAppName(String appName) {
        this.appName = appName;
    }
    
    /**
     * 
     * 添加路径映射
     * 
     * @param path 
     * @param encode 
     */
    public void addPath(String path, String encode) {
        // Uses the container that init registers under work model 1; call init before either
        // addPath overload.
        GlobalContext.getInstance().getPathContainer().addPath(path, encode);
    }
    
    /**
     * 
     * 添加路径映射
     * 
     * @param path 
     * @param encode 
     * @param tmsPlusFile 
     */
    public void addPath(String path, String encode, boolean tmsPlusFile) {
        GlobalContext.getInstance().getPathContainer().addPath(path, encode, tmsPlusFile);
    }
}
