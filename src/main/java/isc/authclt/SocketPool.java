/*
 * Keeps one shared pool of SocketData connections to a list of authentication hosts, with sockets
 * opened per certificate container, configured from authclt.ini or from static setters called
 * before the first getInstance. The constructor loads settings, opens the first sockets and
 * schedules two repeating timer tasks that top the pool up, close failed sockets and close idle
 * ones once a day. Callers check a socket out with getSocketData or getSocket, which moves it from
 * availableSockets to busySockets, and hand it back with free or failed. Per-host health lives in
 * hostFlag, indexed like hostVector. makeNewSocket reads the shared fields serverHost and slotData
 * as implicit arguments, so each caller sets them right before calling it.
 */
package isc.authclt;

import isc.log.IscLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Properties;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * 功能描述： 管理socket链接，可以获得socket，将已经使用的socket返回,会完成socket的初始化，不定时连接，超时访问等各方面工作。
 */
public class SocketPool implements Runnable, CryptProHead {

    /**
     * Created lazily by getInstance and never replaced afterwards.
     */
    private static SocketPool socketPool = null;    //单实例对象
    /**
     * A Timer built with the no-argument constructor runs a non-daemon thread, so once scheduled
     * it keeps the JVM alive.
     */
    private final Timer timer = new Timer();    //定时器，定时去连接健康服务器
    /**
     * Counted per host and per container: getSocket and getMaxConCount multiply it by both list
     * sizes to get the pool cap.
     */
    private int maxSockets = 1;    //最大socket池大小(socket * 容器(证书)数量)
    /**
     * 可用的socket链接
     */
    Vector availableSockets = new Vector();
    /**
     * 被使用的socket链接
     */
    Vector busySockets = new Vector();
    /**
     * 不可用的socket链接
     */
    Vector failSockets = new Vector();
    /**
     * True from makeBackgroundSocket until run() finishes building; the timer task and getSocket
     * check it so that only one background build starts at a time.
     */
    boolean socketPending = false;
    /**
     * 当前正在连接的认证服务器IP地址
     */
    String serverHost = "";
    /**
     * A socket's host_idx and the matching hostFlag entry both use this vector's index.
     */
    Vector hostVector = new Vector();    // 认证服务器ip列表
    /**
     * A container's index here becomes slot_id in slotData and slot_idx on each socket.
     */
    private Vector containerVector = new Vector();    // 远程存储证书的容器
    /**
     * Read only when authCltFlag is false; it must be set through setInContainer before the
     * instance is built.
     */
    private static String inContainer = "";    // 容器名称 格式：Cert1,Cert2,Cert3

    private int serverPort;    // 认证服务端口
    private int minSockets = 1;    //最小socket池大小(socket * 容器(证书)数量)
    SlotData slotData = new SlotData();
    /**
     * Shared by every caller; getPackNum increments it under the class lock.
     */
    private static int packNum = 0;    //包序号
    /**
     * Incremented once for each socket that initSocketPool places in availableSockets.
     */
    int count = 0;

    /**
     * When true, initSocketPool loads authclt.ini and builds container names from strContainer,
     * beginNo and endNo; setNoAuthCltFlag has to run before getInstance to have any effect.
     */
    private static boolean authCltFlag = true;    //是否走配置文件
    /**
     * Comma-separated; initSocketPool falls back to it only when a hostipN entry is missing.
     */
    private static String serverHosts = "";    // 认证服务ip地址集合 格式：ip1,ip2
    /**
     * In seconds; also used, times 1000, as the timeout passed to each new SocketData.
     */
    private int timeOut = 10;    //获取socket 10s超时
    /**
     * 0 selects single-connection mode: free closes sockets instead of pooling them, getSocket
     * always starts a background build, and initSocketPool opens only the first container per
     * host.
     */
    public int singleFlag = 0;    //配置的minSockets值，0表示单连接模式

    /**
     * Read once in updateSocket when both tasks are scheduled, so later changes do not alter the
     * period.
     */
    public int cycleTime = 59;    //轮询健康扫描周期(秒)
    /**
     * Hour of day (Calendar.HOUR_OF_DAY, 0 to 23) and minute at which the timer closes idle
     * sockets.
     */
    int hourTime = 11;
    int minTime = 59;
    /**
     * Only logged by the constructor.
     */
    String strTimeZone = System.getProperty("user.timezone");

    /**
     * Directory containing the jar, used as the prefix for authclt.ini.
     */
    static String strDir = "";

    /**
     * 获取isc.jar所在文件目录
     */
    public static void setIscJarPath() {

        try {
            // The code source location is URL-encoded, hence the decode; removing the jar name
            // turns a path such as /opt/app/lib/isc.jar into /opt/app/lib/.
            strDir = URLDecoder.decode(SocketPool.class.getProtectionDomain().getCodeSource().getLocation().getFile(), "UTF-8").replaceAll("isc.jar", "");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    /**
     * 1 means the host may be connected to; 0 makes makeNewSocket and getNewSocket skip it.
     */
    int[] hostFlag;
    IscLog log = new IscLog();
    /**
     * Holds the configured strRandom after it passes through SMS4.sms4; that result is appended to
     * slotData.user_pin.
     */
    private String strRandom = "";

    /**
     * 构造函数（私有，获取单实例时调用）
     */
    private SocketPool() {
        // Order matters: initSocketPool looks for authclt.ini under strDir, and the timer tasks
        // read minSockets, cycleTime and the host and container lists that initSocketPool fills.
        setIscJarPath();
        log.info("user.timezone=" + strTimeZone);
        initSocketPool();
        updateSocket();
    }

    public int getTimeOut() {
        return this.timeOut;
    }

    /**
     * Upper bound on pooled sockets; for example 2 hosts, 3 containers and maxSockets 10 give 60.
     */
    public int getMaxConCount() {
        return this.hostVector.size() * containerVector.size() * maxSockets;
    }

    public boolean inContainerVector(String strContainerIndex) {
        return this.containerVector.contains(strContainerIndex);
    }

    public boolean inHostVector(String strHost) {
        return this.hostVector.contains(strHost);
    }

    /**
     * 初始化socket池（读取authclt.ini配置文件，不走配置文件时使用设定的属性）
     */
    final void initSocketPool() {
        log.info("socket pool initialize begin!");
        try {

            Properties properties = new Properties();
            InputStream inputStreamInitFile = null;
            // When the flag is false, properties stays empty and every getProperty below returns
            // its default value.
            if (getNoAuthCltFlag()) {    //读取配置文件
            // 如果初始化类所在的jar包目录有authclt.ini文件则载入
                if (new File(strDir + "authclt.ini").exists()) {
                    inputStreamInitFile = new FileInputStream(strDir + "authclt.ini");
                } else {
                    // If this file is missing too, the FileNotFoundException caught at the end
                    // aborts initialization, leaving no hosts, no containers and hostFlag unset.
                    inputStreamInitFile = new FileInputStream("/home/appuser/einvoice/property/authclt.ini");
                }
                log.debug("socket pool configuration path：" + strDir);
                properties.load(inputStreamInitFile);
                inputStreamInitFile.close();
            }
            // 初始化主机IP列表
            int imaxhosts = Integer.parseInt(properties.getProperty("maxhosts", "10"));
            int i;
            hostVector.clear();
            // Entries are read in order; at the first missing one a non-empty serverHosts is
            // appended in full and the loop stops. For example hostip1=A with hostip2 missing and
            // serverHosts "B,C" gives [A, B, C]; with serverHosts empty, gaps are skipped, so
            // hostip1=A and hostip3=C give [A, C].
            for (i = 1; i <= imaxhosts; i++) {
                String shost = (String) properties.get("hostip" + i);
                if (shost != null && !shost.equals("")) {
                    hostVector.add(shost);
                } else {
                    String strHosts = getStrServerHost();
                    if (strHosts.length() > 0) {
                        String[] strHost = strHosts.split(",");
                        for (int n = 0; n < strHost.length; n++) {
                            hostVector.add(strHost[n]);
                        }
                        break;
                    }
                }
            }
            log.info("Authentication server IP：" + hostVector + "-hostSize()=" + hostVector.size());
            // 端口号

            String sport = properties.getProperty("port", "7001");

            i = -1;
            // With no host at all the JVM exits with status -1.
            if (hostVector == null || hostVector.size() == 0) {
                System.out.println("认证服务器的IP地址为空！");
                System.exit(i);
            }
            if (sport != null && sport.length() != 0) {
                serverPort = Integer.parseInt(sport);
            }

            // socket最小值
            String smin = properties.getProperty("minSockets", "4");
            // A default value is always supplied, so this guard only covers an empty entry; a
            // non-numeric value throws NumberFormatException, which the outer catch handles by
            // ending initialization.
            if (smin != null && smin.length() != 0) {
                minSockets = Integer.parseInt(smin);
                singleFlag = this.minSockets;
                // In single-connection mode singleFlag stays 0 while minSockets becomes 1, so one
                // socket per host is still opened at start.
                if (singleFlag == 0) {
                    minSockets = 1;
                }
            }

            // socket最大值
            String smax = properties.getProperty("maxSockets", "10");

            if (smax != null && smax.length() != 0) {
                maxSockets = Integer.parseInt(smax);
                if (maxSockets == 0) {
                    maxSockets = 1;
                }
            }
            //如果最小值比大值大 最小值取大值
            if (minSockets > maxSockets) {
                minSockets = maxSockets;
            }

            // 超时最大值(单位：s)
            String stimeOut = properties.getProperty("timeOut", "10");
            timeOut = Integer.parseInt(stimeOut);
            //轮询扫描时间
            String scycleTime = properties.getProperty("cycleTime", "59");
            cycleTime = Integer.parseInt(scycleTime);

            String shourTime = properties.getProperty("hourTime", "11");
            hourTime = Integer.parseInt(shourTime);
            String sminTime = properties.getProperty("minTime", "59");
            minTime = Integer.parseInt(sminTime);
            log.info("socket pool manage time=" + hourTime + ":" + minTime);
            // slotData is the template makeNewSocket uses for every pooled socket, so it is reset
            // before being refilled.
            slotData.clear();
            // 证书提供者名字
            slotData.szProvider = properties.getProperty("strProvider", "authclt");

            containerVector.clear();
            // 证书容器名称
            if (authCltFlag) {    //走配置文件
                String container = properties.getProperty("strContainer", "Slot1");
                String[] strContainer = container.split(",");
                String strBeginNo = properties.getProperty("beginNo", "0");
                String strEndNo = properties.getProperty("endNo", "300");
                int beginNo = Integer.parseInt(strBeginNo);
                int endNo = Integer.parseInt(strEndNo);
                // With beginNo above 0 every name gets each number appended: strContainer
                // "Slot,Key", beginNo 1 and endNo 2 give Slot1, Key1, Slot2, Key2. If beginNo is
                // greater than endNo, no container is added.
                if (beginNo > 0) {    //自增情况下
                    for (int n = beginNo; n <= endNo; n++) {
                        for (int c = 0; c < strContainer.length; c++) {
                            containerVector.add(strContainer[c] + n);
                        }
                    }
                } else {
                    // Splitting an empty string yields one empty element, so the length check
                    // keeps an empty name out of the list.
                    if (container.length() > 0) {
                        String[] strContainers = container.split(",");
                        for (int n = 0; n < strContainers.length; n++) {
                            containerVector.add(strContainers[n]);
                        }
                    }
                }
            } else {
                String strContainer1 = this.getInContainer();
                System.out.println(strContainer1);
                if (strContainer1.length() > 0) {
                    String[] strContainers1 = strContainer1.split(",");
                    for (int n = 0; n < strContainers1.length; n++) {
                        containerVector.add(strContainers1[n]);
                    }
                }
            }
            log.debug("containers:" + containerVector);

            // 证书容器类型
            String stype = properties.getProperty("strProvType", "604");
            // Parsed in base 16, so the setting is written as hexadecimal text.
            slotData.dwProvType = Integer.parseInt(stype, 16);
            // 证书容器密码
            strRandom = properties.getProperty("strRandom", "2f9a097ed192db3ca1caf9070251ea3c");
            SMS4 sms4 = new SMS4();
            strRandom = sms4.sms4(strRandom, 8, 1);
            slotData.user_pin.append(strRandom);
            // 每个ip对应的地址是否是正常的标志位（全为正常）
            hostFlag = new int[hostVector.size()];
            for (int n = 0; n < hostFlag.length; n++) {
                hostFlag[n] = 1;
            }
            // Sockets are opened in host, container, minSockets order; for example 2 hosts, 3
            // containers and minSockets 4 give 24 attempts, while single-connection mode gives 2.
            for (int n = 0; n < hostVector.size(); n++) {    //有多个认证ip
                serverHost = (String) hostVector.get(n);
                for (int n2 = 0; n2 < containerVector.size(); n2++) {
                    slotData.szContainer = (String) containerVector.get(n2);
                    slotData.slot_id = n2;
                    for (int m = 0; m < minSockets; m++) {
                        SocketData socketData = makeNewSocket();

                        // 连接正常就加入可用队列中，否则加入失败队列
                        if (socketData != null) {
                            socketData.host_idx = (short) hostVector.indexOf(serverHost);
                            if (socketData.isConnected() && socketData.getErrCode() == 0) {    //正常
                                availableSockets.addElement(socketData);
                                count++;
                            } else {    //地址有问题的，标记该地址出问题了
                                // A single failed connection marks the whole host as down. After
                                // that, makeNewSocket returns a placeholder with code 95 for this
                                // host without trying to connect, until SocketPoolTask retries one
                                // of its failed sockets.
                                hostFlag[n] = 0;
                                this.failSockets.add(socketData);
                            }
                        }
                    }
                    if (singleFlag == 0 && n2 == 0) {    //单连接模式下每个地址只初始化第一个容器
                        break;
                    }
                }
            }
            log.info("totalSockets:" + (availableSockets.size() + busySockets.size() + failSockets.size()));
            log.info("socket pool initialize end!");
        } catch (FileNotFoundException e) {    // 配置文件不存在
            System.out.println(e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getSocketCount() {
        return this.totalSockets();
    }

    //不走配置文件
    public static void setNoAuthCltFlag() {
        // Takes effect only before the first getInstance, since initialization runs once.
        authCltFlag = false;
    }

    /**
     * Returns authCltFlag itself: true while the configuration file is in use.
     */
    public boolean getNoAuthCltFlag() {
        return authCltFlag;
    }

    //设置认证服务ip
    public static void setStrServerHost(String strHost) {
        // Comma-separated list, used by initSocketPool only when hostipN entries are missing.
        serverHosts = strHost;
    }

    public static String getStrServerHost() {
        return serverHosts;
    }

    public SlotData getSlotData() {
        return slotData;
    }


    /**
     * 获取单实例对象
     */
    public static synchronized SocketPool getInstance() {
        // Because the method is synchronized on the class, concurrent first calls build one
        // instance; the caller that builds it also waits for the initial connections to be opened.
        if (socketPool == null) {
            socketPool = new SocketPool();
        }
        return socketPool;
    }

    /**
     * 定时补链器
     */
    private void updateSocket() {
        // Refills when fewer sockets are available than minSockets × containers × hosts, otherwise
        // clears failed sockets. For example 2 hosts, 3 containers and minSockets 1 trigger a
        // refill below 6 available sockets.
        timer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                try {

                    if (availableSockets.size() < minSockets * containerVector.size() * hostVector.size()) {
                        if (!socketPending) {
                            makeBackgroundSocket();
                        } else {
                            System.out.println("扫描时发生异常");
                        }
                    } else {
                        if (!socketPending) {
                            // closeSockets takes no lock itself, so the pool lock is held while
                            // failSockets is emptied.
                            synchronized (SocketPool.this) {
                                closeSockets(failSockets);
                            }
                        }
                    }

                    Calendar now = Calendar.getInstance();
                    // The task runs every cycleTime seconds; with the default 59 at least one run
                    // falls inside each minute, so the hourTime:minTime check is not missed, and
                    // closeAvailSockets does nothing while any socket is busy.
                    if ((now.get(Calendar.HOUR_OF_DAY) == hourTime) && now.get(Calendar.MINUTE) == minTime && availableSockets.size() > 0) {
                        closeAvailSockets();
                    }

                } catch (Exception e) {
                    System.out.println("扫描时发生异常");
                }
            }

        }, 10000, cycleTime * 1000);    //延迟10s
        // Tasks on one Timer run one after another on its single thread, so this task and the one
        // above never overlap.
        timer.scheduleAtFixedRate(new SocketPoolTask(this), 10000, cycleTime * 1000);
    }

    /**
     * Runs under the class lock, so each caller gets a distinct number; past Integer.MAX_VALUE it
     * wraps to negative values.
     */
    public static synchronized int getPackNum() {
        packNum++;
        return packNum;
    }

    /**
     * 从socket池中获取socket连接(超时时间为timeOut秒，循环获取)
     *
     * @throws java.io.IOException
     */
    public SocketData getSocketData() throws IOException {
        SocketData socketData = null;
        int timeout = 0;
        long start = System.currentTimeMillis();
        do {
            // The first pass does not sleep; later passes pause 100 ms between attempts.
            if (timeout > 0) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            socketData = getSocket();
            // In multi-connection mode with nothing available or busy, the caller gets an error
            // placeholder with code 110 if nothing has failed, otherwise the first failed socket,
            // which stays in failSockets.
            if (singleFlag != 0 && availableSockets.isEmpty() && busySockets.isEmpty()) {
                if (failSockets.isEmpty()) {
                    socketData = new SocketData();
                    socketData.setErrCode(110);
                } else {
                    socketData = (SocketData) failSockets.get(0); // 第一次的
                }
            }

            // The limit is the time spent, the 100 ms sleeps and the waits of up to 1 s inside
            // getSocket alike: with timeOut 10 the loop gives up after about 10 s.
            if (System.currentTimeMillis() - start > this.timeOut * 1000) {
                socketData = new SocketData();
                socketData.setErrCode(110);
                break;
            }
            // In single-connection mode getSocket is called at most twice, each call starting a
            // background build and waiting up to 1 s, before code 110 is returned.
            if (singleFlag == 0 && timeout >= 1 && socketData == null) {//首次不成功，不再循环
                socketData = new SocketData();
                socketData.setErrCode(110);
                break;
            }
            timeout++;
        } while (socketData == null);
        // An error code of 85 is reported to the caller as 83.
        if (socketData.getErrCode() == 85) {//创建连接失败
            socketData.setErrCode(83);
        }
        return socketData;
    }

    /**
     * Makes up to 2000 attempts within timeOut seconds, sleeping 10 ms after every 10. Sockets for other hosts go back
     * through free(), which closes them in single-connection mode. Returns null, not an error
     * placeholder, when nothing matches.
     */
    public SocketData getSocketData(int hostIdx) throws IOException {
        SocketData socketData = null;
        int timeout = 0;
        // Counts attempts since the last pause, so the loop sleeps 10 ms after every 10 tries.
        int ii = 0;
        long start = System.currentTimeMillis();
        do {
            if (ii == 10) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                ii = 0;
            }
            // 获取socket连接
            socketData = getSocket();
            // A socket for another host is handed back through free and the loop continues.
            if (socketData != null && socketData.host_idx != hostIdx) {
                this.free(socketData);
                socketData = null;
            }
            ii++;
            timeout++;
        } while (socketData == null && timeout < 2000 && System.currentTimeMillis() - start <= this.timeOut * 1000);// 总共2000次未找到的话，返回空

        return socketData;
    }

    /**
     * 从socket池中获取可用的socket连接
     *
     * @throws java.io.IOException
     */
    public synchronized SocketData getSocket() throws IOException {
        // The oldest available socket is taken first.
        if (!availableSockets.isEmpty()) {
            SocketData socketData = (SocketData) availableSockets.firstElement();
            availableSockets.removeElementAt(0);
            // A socket without a remote address or with an error code is moved to failSockets but
            // still returned, so callers must check getErrCode.
            if (socketData.getRemoteSocketAddress() == null || socketData.getErrCode() != 0) {
                this.failSockets.add(socketData);
                return (socketData);
            }
            // A closed socket is dropped from every list and the next one is tried; each call
            // removes one element, so the recursion ends once the list is empty.
            if (socketData.isClosed()) {
                notifyAll();
                return (getSocket());
            } else {
                busySockets.addElement(socketData);
                return (socketData);
            }
        }
        log.info("availableSockets.isEmpty():" + totalSockets() + "-" + (maxSockets * containerVector.size() * hostVector.size()) + "-" + socketPending);
// 如没有可用的socket,且未达最大链接数，且现在没有后台创建，或为单连接模式，则后台创建
        if ((totalSockets() < maxSockets * containerVector.size() * hostVector.size() && !socketPending) || this.singleFlag == 0) {
            log.info("before makeBackgroundSocket!");
            makeBackgroundSocket();
        }
        try {
            // wait releases the lock, so notifyAll from run, free or failed can end the wait
            // early; either way null is returned and the caller loops.
            wait(1000);    //没有可用的socket就等1s后返回空
        } catch (InterruptedException ie) {
        }
        return (null);    //因没有可用的socket连接，所以获取连接失败
    }


    /**
     * 启动后台线程构建socket
     */
    public void makeBackgroundSocket() {
        // Set before the thread starts so that a second check made before run begins already sees
        // a build as pending.
        socketPending = true;
        try {
            (new Thread(this)).start();    //开启新线程
        } catch (OutOfMemoryError oome) {
            // System is in really bad shape.  Do nothing.
        }
    }

    /**
     * 启动socket默认创建线程，用于创建socket，若创建socket失败，则加入失败集合
     */
    public void run() {
        try {
            // The whole build holds the pool lock, so getSocket, free and failed block until it
            // ends; each pass opens one socket per host and container pair.
            synchronized (this) {
                for (int n = 0; n < hostVector.size(); n++) {
                    serverHost = (String) hostVector.get(n);
                    for (int n2 = 0; n2 < containerVector.size(); n2++) {
                        slotData.szContainer = (String) containerVector.get(n2);
                        slotData.slot_id = n2;    //容器下标
                        SocketData socketData = makeNewSocket();

                        if (socketData != null) {
                            // Unlike makeNewSocketUp this checks only isConnected; a connected
                            // socket with an error code enters availableSockets and is moved to
                            // failSockets by getSocket when checked out.
                            if (socketData.isConnected()) {
                                this.availableSockets.addElement(socketData);
                            } else {
                                this.failSockets.addElement(socketData);    //失败的socket连接
                            }
                        }
                    }
                }
                // Cleared and then notifyAll wakes threads waiting in getSocket.
                socketPending = false;
                notifyAll();
            }
        } catch (Exception e) {
        }
    }

    /**
     * 通过默认配置重新创建socket（单实例初始化，socket断开时也会调用）
     *
     * @throws java.lang.Exception
     */
    final SocketData makeNewSocket() throws Exception {
        SocketData socketData = null;

        // indexOf gives -1 for a host missing from hostVector; hostFlag[-1] then throws
        // ArrayIndexOutOfBoundsException, which the generic catch turns into code 20.
        short hostIdx = (short) hostVector.indexOf(this.serverHost);

        try {
            // For a host marked 0, socketData stays null and the branch after the catches builds a
            // code 95 placeholder without connecting.
            if (hostFlag[hostIdx] == 1) { // 此位标识该地址的数据是否有效的
                socketData = new SocketData(this.serverHost, serverPort, timeOut * 1000);

                socketData.host_idx = hostIdx;

                CryptPro cp = new CryptPro();
                int iRet = cp.OpenDevice(this.slotData, socketData);
                if (iRet != 0) {
                    log.error("cp.OpenDevice(slotData, socketData)=" + iRet + "-slotData=" + slotData.slot_id + "-" + slotData.szContainer + "-socketData=" + socketData);
                }
                socketData.setContainerName(slotData.szContainer);
                socketData.slot_idx = (short) slotData.slot_id;
                // The error code is OpenDevice's return value; 0 means the device opened.
                socketData.setErrCode(iRet);
            }
        } catch (ConnectException e) {
            socketData = new SocketData();
            socketData.setErrCode(95);
            socketData.slot_idx = (short) slotData.slot_id;
            socketData.host_idx = hostIdx;
            socketData.setContainerName(slotData.szContainer);
            log.error("java.net.ConnectException:" + e.getMessage());
        } catch (UnknownHostException e) {
            socketData = new SocketData();
            socketData.setErrCode(20);
            socketData.slot_idx = (short) slotData.slot_id;
            socketData.host_idx = hostIdx;
            socketData.setContainerName(slotData.szContainer);
            log.error("UnknownHostException:" + e.getMessage());
        } catch (NoRouteToHostException e) {
            socketData = new SocketData();
            socketData.setErrCode(95);
            socketData.slot_idx = (short) slotData.slot_id;
            socketData.host_idx = hostIdx;
            socketData.setContainerName(slotData.szContainer);
            log.error("NoRouteToHostException:" + e.getMessage());
        } catch (NullPointerException e) {
            socketData = new SocketData();
            socketData.setErrCode(83);
            socketData.slot_idx = (short) slotData.slot_id;
            socketData.host_idx = hostIdx;
            socketData.setContainerName(slotData.szContainer);
            log.error("NullPointerException:" + e.getMessage());
        } catch (Exception e) {
            socketData = new SocketData();
            socketData.setErrCode(20);
            socketData.slot_idx = (short) slotData.slot_id;
            socketData.host_idx = hostIdx;
            socketData.setContainerName(slotData.szContainer);
            log.error("Exception:" + e.getMessage());
        }
        // Still null only when the host was flagged down and no connection was attempted.
        if (socketData != null) {
            log.info(socketData + "-container=" + socketData.getContainerName() + "-slotIndex=" + socketData.slot_idx + "-hostIndex=" + socketData.host_idx);
        } else {
            socketData = new SocketData();
            socketData.setErrCode(95);
            socketData.slot_idx = (short) slotData.slot_id;
            socketData.host_idx = hostIdx;
            socketData.setContainerName(slotData.szContainer);
            log.error("socketData=" + socketData + "-container=" + slotData.szContainer + "-serverHost=" + serverHost);
        }
        return socketData;
    }


    /**
     * 通过传输的配置参数获取新建的socket
     *
     * @throws java.lang.Exception
     */
    public SocketData getNewSocket(String strHost, String szContainer) throws Exception {
        // Opens a socket for the given hosts and container outside the pool; it is not added to
        // any of the pool lists.
        SocketData socketData = null;    //可用的socket
        short hostIdx = 0;
        String hostTemp = "";
        SlotData slotData1 = new SlotData();
        slotData1.dwProvType = slotData.dwProvType;
        slotData1.szProvider = slotData.szProvider;
        // The pin buffer is shared by reference with the pool's slotData.
        slotData1.user_pin = slotData.user_pin;
        Vector vhost = new Vector();
        // Empty pieces are dropped, so "a,,b" gives [a, b].
        String[] strHost1 = strHost.split(",");
        if (strHost1.length >= 1) {
            for (int n = 0; n < strHost1.length; n++) {
                if (strHost1[n].length() > 0) {
                    vhost.add(strHost1[n]);
                }
            }
        }
        // An empty host argument means any configured server may be chosen.
        if (strHost.length() == 0) {
            vhost = (Vector) hostVector.clone(); //未指定ip时使用全部认证服务器
        }
        slotData1.szContainer = szContainer;
        // A container not configured in containerVector gives -1 and the caller gets code 34.
        slotData1.slot_id = containerVector.indexOf(szContainer);
        if (slotData1.slot_id == -1) {
            socketData = new SocketData();
            socketData.setErrCode(34);    //容器不存在，返回对应错误码
            socketData.setContainerName(slotData1.szContainer);
            socketData.slot_idx = (short) slotData1.slot_id;
            return socketData;
        }
        // The outer loop allows as many attempts as there are candidate hosts, each on a randomly
        // picked one.
        for (int n = 0; n < vhost.size(); n++) {
            // 随机选取主机创建连接
            if (strHost.length() == 0 || strHost1.length >= 1) {
                Random ran = new Random();
                for (int m = 0; m < 20; m++) {    //最多随机20次

                    // nextInt(99) gives 0 to 98 and the remainder picks an index, for example a
                    // draw of 50 among 3 hosts selects index 2. If all 20 draws hit hosts marked
                    // down, the last pick is kept and skipped below.
                    short temp = (short) (ran.nextInt(99) % vhost.size());   // 随机获取

                    hostTemp = (String) vhost.get(temp);

                    hostIdx = (short) hostVector.indexOf(hostTemp);
                    // A host absent from the configured list ends the call with code 83.
                    if (hostIdx == -1) {
                        socketData = new SocketData();
                        socketData.setErrCode(83);    //主机不在认证服务器列表中，返回对应错误码
                        socketData.setContainerName(slotData1.szContainer);
                        socketData.slot_idx = (short) slotData1.slot_id;
                        return socketData;
                    }
                    if (hostFlag[hostIdx] == 1) {    //此地址是正常的，就用取值；否则，再随机
                        break;
                    }
                }
            } else {
                hostTemp = strHost;

                hostIdx = (short) hostVector.indexOf(hostTemp);
            }
            int j = 0;
            // A healthy host gets up to 10 connection attempts; if all fail it is marked down in
            // hostFlag, which also stops the pool from using it, and the next outer pass tries
            // another host.
            if (hostFlag[hostIdx] == 1) {    //此位标识该地址的数据是否有效的
                do {
                    try {
                        socketData = new SocketData(hostTemp, serverPort, timeOut * 1000);

                        socketData.host_idx = hostIdx;

                        CryptPro cp = new CryptPro();
                        int iRet = cp.OpenDevice(slotData1, socketData);

                        if (iRet != 0) {
                            log.error("cp.OpenDevice(slotData1, socketData)=" + iRet + "-slotData1=" + slotData1.slot_id + "-" + slotData1.szContainer + "-socketData=" + socketData);
                        }
                        socketData.setContainerName(slotData1.szContainer);
                        socketData.slot_idx = (short) slotData1.slot_id;
                        socketData.setErrCode(iRet);
                    } catch (ConnectException e) {
                        socketData = new SocketData();
                        socketData.setErrCode(95);
                        socketData.slot_idx = (short) slotData1.slot_id;
                        socketData.host_idx = hostIdx;
                        socketData.setContainerName(slotData1.szContainer);
                        log.error("java.net.ConnectException:" + e.getMessage());
                    } catch (UnknownHostException e) {
                        socketData = new SocketData();
                        socketData.setErrCode(20);
                        socketData.slot_idx = (short) slotData1.slot_id;
                        socketData.host_idx = hostIdx;
                        socketData.setContainerName(slotData1.szContainer);
                        log.error("UnknownHostException:" + e.getMessage());
                    } catch (NoRouteToHostException e) {
                        socketData = new SocketData();
                        socketData.setErrCode(95);
                        socketData.slot_idx = (short) slotData1.slot_id;
                        socketData.host_idx = hostIdx;
                        socketData.setContainerName(slotData1.szContainer);
                        log.error("NoRouteToHostException:" + e.getMessage());
                    } catch (NullPointerException e) {
                        socketData = new SocketData();
                        socketData.setErrCode(83);
                        socketData.slot_idx = (short) slotData1.slot_id;
                        socketData.host_idx = hostIdx;
                        socketData.setContainerName(slotData1.szContainer);
                        log.error("NullPointerException:" + e.getMessage());
                    } catch (Exception e) {
                        socketData = new SocketData();
                        socketData.setErrCode(20);
                        socketData.slot_idx = (short) slotData1.slot_id;
                        socketData.host_idx = hostIdx;
                        socketData.setContainerName(slotData1.szContainer);
                        log.error("Exception:" + e.getMessage());
                    }
                    j++;
                } while (j < 10 && socketData.getErrCode() != 0);
                if (socketData.getErrCode() != 0) {    //失败的，标记该地址状态
                    hostFlag[hostIdx] = 0;    //此ip出问题了
                } else {
                    break;
                }
            }

        }
        // Still null when every pick landed on a host marked down; the logged serverHost is the
        // pool's field, not the host that was picked.
        if (socketData != null) {
            log.info(socketData + "-container=" + socketData.getContainerName() + "-slotIndex=" + socketData.slot_idx + "-hostIndex=" + socketData.host_idx);
        } else {
            socketData = new SocketData();
            socketData.setErrCode(95);
            socketData.slot_idx = (short) slotData1.slot_id;
            socketData.host_idx = hostIdx;
            socketData.setContainerName(slotData1.szContainer);
            log.error("socketData=" + socketData + "-container=" + slotData1.szContainer + "-serverHost=" + serverHost);
        }
        return socketData;

    }

    /**
     * Opens one socket for the container on each host; synchronized because it overwrites
     * serverHost and slotData, which makeNewSocket reads.
     */
    public synchronized void makeNewSocketUp(String strContainerTemp) throws Exception {
        for (int n = 0; n < hostVector.size(); n++) {
            serverHost = (String) hostVector.get(n);
            slotData.szContainer = strContainerTemp;
            slotData.slot_id = containerVector.indexOf(strContainerTemp);
            SocketData socketData = makeNewSocket();

            if (socketData != null) {
                if (socketData.isConnected() && socketData.getErrCode() == 0) {
                    this.availableSockets.addElement(socketData);
                } else {
                    this.failSockets.addElement(socketData);    //失败的socket连接
                }
            }
        }

    }


    /**
     * A host outside hostVector gives index -1 in makeNewSocket, so a code 20 placeholder goes
     * into failSockets.
     */
    public synchronized void makeNewSocketUp(String strAddressTemp, String strContainerTemp) throws Exception {
        serverHost = strAddressTemp;
        slotData.szContainer = strContainerTemp;
        slotData.slot_id = containerVector.indexOf(strContainerTemp);
        SocketData socketData = makeNewSocket();

        if (socketData != null) {
            if (socketData.isConnected() && socketData.getErrCode() == 0) {
                this.availableSockets.addElement(socketData);
            } else {
                this.failSockets.addElement(socketData);    //失败的socket连接
            }
        }
    }


    public synchronized void free(SocketData socketData) {
        // In single-connection mode a returned socket is never pooled again; destroy runs only
        // when the socket was still open.
        if (singleFlag == 0) {    //单连接模式下，用完即关闭
            busySockets.removeElement(socketData);
            if (socketData.isClosed() != true) {
                try {
                    socketData.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
                socketData.destroy();
            }
        } else {
            // Only a socket currently in busySockets goes back to availableSockets; any other is
            // ignored, and waiters in getSocket are woken either way.
            if (busySockets.removeElement(socketData)) {
                socketData.free();

                availableSockets.addElement(socketData);

            }
            notifyAll();
        }
    }


    /**
     * Only busy sockets are moved; failed sockets are closed later by the timer once enough
     * sockets are available.
     */
    public synchronized void failed(SocketData socketData) {
        if (busySockets.removeElement(socketData)) {
            socketData.setBusy();
            failSockets.addElement(socketData);

        }
        notifyAll();
    }

    /**
     * 统计当前连接的socket个数
     */
    public synchronized int totalSockets() {

        // Busy sockets count toward the total, so checked-out sockets also limit new background
        // builds.
        return (availableSockets.size() + busySockets.size() + failSockets.size());
    }

    /**
     * 关闭可用及失败的socket连接
     */
    public synchronized void closeAllSockets() {
        // Busy sockets are left untouched; both lists are replaced with new vectors after closing.
        closeSockets(availableSockets);
        availableSockets = new Vector();

        closeSockets(failSockets);
        failSockets = new Vector();
    }

    public synchronized void closeAvailSockets() {
        // Skipped whenever any socket is checked out, so no socket in use is closed; the next
        // timer run refills because availability drops below the minimum.
        if (busySockets.size() == 0) {
            log.debug("closeAvailSockets():availableSockets.size()=" + availableSockets.size());
            closeSockets(availableSockets);
            availableSockets.clear();
        }
    }

    /**
     * 通过vector完成socket的解绑
     *
     * @param socks
     */
    final void closeSockets(Vector socks) {
        // The caller must hold the pool lock; sockets already closed are removed without destroy.
        try {
            for (int n = 0; n < socks.size(); n++) {
                SocketData socketData = (SocketData) socks.elementAt(n);
                if (socketData.isClosed() != true) {
                    socketData.close();
                    socketData.destroy();//一次填充，可销毁
                }
            }
            socks.removeAllElements();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 重载 toString
     */
    public synchronized String toString() {
        // Returns an empty string.
        return ("");
    }


    /**
     * 测试主函数
     */
    public static void main(String[] args) {
        // Prints a fixed string and does not create the pool.
        System.out.print("wqewq111111111111111111111111111111d");
    }

    /**
     * 导入容器一个或者多个输入的证书名称(CN)
     *
     * @param inContainers
     */
    public static void setInContainer(String inContainers) {
        // Must be set before getInstance and is read only after setNoAuthCltFlag; names are
        // comma-separated.
        inContainer = inContainers;
    }

    public String getInContainer() {
        return inContainer;
    }

}
