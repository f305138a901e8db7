/*
 * Periodic upkeep for a SocketPool. On each timer run it may close and rebuild the available
 * sockets at configured hour and minute multiples, and it reinitializes the pool when no sockets
 * are available or busy. Then, holding the pool's lock, it retries each socket that was in the
 * failed list once, moving successes to the available list, and finally wakes waiting threads.
 */
package isc.authclt;

import java.util.Calendar;
import java.util.TimerTask;

class SocketPoolTask extends TimerTask{
    private final SocketPool socketPool;

    SocketPoolTask(SocketPool socketPool) {
        this.socketPool = socketPool;
    }


    public void run(){
    	Calendar calendar = Calendar.getInstance();
    	int hour = calendar.get(Calendar.HOUR_OF_DAY);
    	int min = calendar.get(Calendar.MINUTE);
    	int second = calendar.get(Calendar.SECOND);
    	
    	//将时区设置为GMT换成北京时区
    	if("GMT".equals(socketPool.strTimeZone))
		{
			// A GMT clock is shifted by eight hours, e.g. 20 GMT becomes (20 + 8) % 24 = 4.
			hour = (hour + 8) % 24;
		}
		if (min > 0){
			// With hourTime 6 and minTime 30 this fires at 6:30, 12:30 and so on; the min > 0
			// check above skips minute zero.
			if (((hour % socketPool.hourTime) == 0) && ((min % socketPool.minTime) == 0)){
				socketPool.log.info("initSocketPool():execution time=" + hour + ":" + min + ":" + second);
				socketPool.closeAvailSockets();
	            if (socketPool.availableSockets.size() == 0)
	            	socketPool.initSocketPool();
	            socketPool.log.info("initSocketPool() end!");
			}
		}
        //判断一下SocketPool是不是需要再次初始化
		if((socketPool.availableSockets.size()==0)&&(socketPool.busySockets.size()==0))
		{
			socketPool.log.info("再次初始化开始！");
    		 //先关闭原来的Socket
    		socketPool.closeSockets(socketPool.failSockets);
            socketPool.initSocketPool();
    		socketPool.log.info("再次初始化结束！");
		}
		socketPool.count++;
		synchronized (socketPool)
		{
			socketPool.log.info("updateSocket():manage failed pool begin！failSockets.size=" + socketPool.failSockets.size() + "failSockets=" + socketPool.failSockets);
			int i=0;
			SocketData socketData = null;
			// Sockets that fail again are appended at the end, so only the original entries are taken from the front
			int failCount = socketPool.failSockets.size();
			for(i=0;i<failCount;i++)
			{
				// Index 0 is always read because each iteration removes that entry before the next
				// one.
				socketData=(SocketData)socketPool.failSockets.get(0);
				// The failed socket's host and slot are written into shared pool fields just
				// before makeNewSocket, which takes no arguments; hostFlag is set to 1 here and
				// reset to 0 if the rebuilt socket fails.
				socketPool.serverHost = (String)socketPool.hostVector.get(socketData.host_idx);
				socketPool.hostFlag[socketData.host_idx] = 1;
				socketPool.slotData.szContainer = socketData.getContainerName();
				socketPool.slotData.slot_id = socketData.slot_idx;
				//从失败队列中移除
				socketPool.failSockets.remove(socketData);
				socketData.destroy();
				//重新建立链接
				socketData = null;
				try {
					socketData = socketPool.makeNewSocket();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// If makeNewSocket throws, socketData stays null, so that slot is dropped from
				// every list rather than re-queued.
				if (socketData != null){
					// Only an error code of 0 together with a live connection counts as a
					// successful reconnect.
					if( (socketData.getErrCode() == 0) && (socketData.isConnected()) )
						socketPool.availableSockets.addElement(socketData);
					else {
						socketPool.failSockets.addElement(socketData);
						socketPool.hostFlag[socketData.host_idx] = 0;
					}
				}
			}
			socketPool.log.info("updateSocket():manage failed pool end！");
			// Clears the pending flag and wakes threads waiting on the pool.
			socketPool.socketPending = false;
			socketPool.notifyAll();
		}
	}
}
