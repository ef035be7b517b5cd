/*
 * Keeps a fixed set of connections, all opened up front, with parallel lists of in-use flags and
 * last-used times indexed by slot. reserveConnection scans round-robin from nextIndex and hands
 * out the first free slot that was used recently and passes checkConnection. A free slot that
 * fails either test is closed and reopened through the helper. releaseConnection frees a slot by
 * matching the connection instance. When the pool config turns auto-commit off, reserving switches
 * a connection to manual commit, and releasing rolls it back and restores auto-commit.
 */
package com.bradera.db.jdbc;

import com.bradera.framework.db.DbConnection;
import com.bradera.framework.db.DbConnectionPool;
import com.bradera.framework.db.DbException;
import com.bradera.framework.logger.Logger;
import com.bradera.logger.StandardOutLogger;

import java.util.ArrayList;
import java.util.List;

public class JdbcDbConnectionPool implements DbConnectionPool{
	private JdbcDbHelper helper;
	private JdbcDbConfig config;
	private JdbcDbPoolConfig poolConfig;
	/**
	 * These three lists share one index per slot and must stay the same length.
	 */
	private List<DbConnection> connections = null; //DBConnection
	private List<Boolean> inUse = null;	
	private List<Long> lastUsed = null; //time in millis
	private Logger logger = null;
	/**
	 * Slot where the next reservation scan starts.
	 */
	private int nextIndex = 0;
	
	public JdbcDbConnectionPool(JdbcDbHelper helper, JdbcDbConfig config, JdbcDbPoolConfig poolConfig) throws DbException{
		// A null logger is replaced with a StandardOutLogger.
		this(helper, config, poolConfig, null);
	}
	public JdbcDbConnectionPool(JdbcDbHelper helper, JdbcDbConfig config, JdbcDbPoolConfig poolConfig, Logger logger) throws DbException{
		this.logger = logger;
		if(this.logger == null){
			this.logger = new StandardOutLogger();
		}
		setDbHelper(helper);
		setDbConfig(config);
		setDbPoolConfig(poolConfig);
		// Opens every connection eagerly, so the constructor throws if any single open fails.
		init();
	}
	public void init() throws DbException{
		connections = new ArrayList();
		inUse = new ArrayList();
		lastUsed = new ArrayList();
		
		// getMaxConnections fixes the slot count. Zero gives an empty pool whose reservations
		// always return null.
		for(int i = 0; i < poolConfig.getMaxConnections(); i++){
			// On failure, destroy closes the connections opened so far and nulls the lists, and
			// then the error is rethrown.
			try{connections.add(helper.open(config));}catch(DbException e){destroy(); throw e;} //close those already opened
			inUse.add(false);
			lastUsed.add(System.currentTimeMillis());					
		}
	}
	
	/**
	 * Never throws. It returns null when every slot is busy, no slot can be reopened, or any
	 * unexpected error occurs.
	 */
	public synchronized DbConnection reserveConnection() throws DbException {
		try{
			// Example: with 4 slots and nextIndex 2, slots are tried in the order 2, 3, 0, 1.
			for(int i = 0, index = nextIndex; i < connections.size(); i++){
				//If the object isn't being used according the flags
				if(!inUse.get(index)){											
					//check if the connection need to restore (connection is closed OR hasn't been used for some times (be closed by other side) OR ... )
					
					if((System.currentTimeMillis() - lastUsed.get(index) < JdbcDbPoolConfig.IDLE_RECONNECT_TIMEOUT) && checkConnection(connections.get(index)) ){
						// goods to go										
						inUse.set(index, true);
						// Reaching this point requires idle time below IDLE_RECONNECT_TIMEOUT and
						// a passing checkConnection. Because && short-circuits, a stale slot is
						// never probed.
						lastUsed.set(index, System.currentTimeMillis());
						try {
							//reset rollback and autocommit					
							if(!poolConfig.isAutoCommit()){ connections.get(index).setAutoCommit(false);}
						}catch (Exception e) {
							logger.debug(getClass().getSimpleName(), "getConnection setAutoCommit false error " + e);
						}					
						// Example: handing out slot 3 of 4 wraps nextIndex to 0, which spreads use
						// across slots.
						nextIndex = index + 1; //prefer next item
						if(nextIndex >= connections.size()){nextIndex = 0;} //continue from big number must be 0						
						return connections.get(index);
					}else{
						// The slot is stale or failed its check, so it is rolled back if in
						// manual-commit mode, closed with errors ignored, and reopened.
						logger.debug(getClass().getSimpleName(), "[" + index + "] need reconnect");
						logger.debug(getClass().getSimpleName(), "[" + index + "] clean up (rollback, close)");						
						try{
							if(!poolConfig.isAutoCommit()){ try{connections.get(index).rollback();}catch(Exception e){/*close it all the same*/}}
							connections.get(index).close();
						}catch(Exception e){
							// do nothing
						}																
						// If the reopen throws, the slot stays null. On a later scan a null slot
						// fails checkConnection through a caught NullPointerException and is
						// reopened again.
						connections.set(index, null);
						logger.debug(getClass().getSimpleName(), "[" + index + "] need rec");
						//the current connection is closed, so need re-create connection
						try{
							connections.set(index, helper.open(config));
							logger.debug(getClass().getSimpleName(), "[" + index + "] re-connect success");
						}catch(Exception e){
							logger.debug(getClass().getSimpleName(), "[" + index + "] re-connect failure: " + e);
						}
						// If the reopen failed, the scan moves on to the next slot.
						if(connections.get(index) != null){
							//goods to go
							inUse.set(index, true);
							lastUsed.set(index, System.currentTimeMillis());								
							try {
								//reset rollback and autocommit					
								if(!poolConfig.isAutoCommit()){ connections.get(index).setAutoCommit(false);}
							}catch (Exception e) {
								logger.debug(getClass().getSimpleName(), "[" + index + "] set auto commit error: " + e);
							}	
							nextIndex = index + 1;
							if(nextIndex >= connections.size()){nextIndex = 0;}
							return connections.get(index);
						}
					}							
				}
				// Advances with wraparound, so each slot is visited at most once per call.
				index++; // ensure get the next available object
				if(index >= connections.size()){
					index = 0;
				}
			}
			// Reached when all slots are in use or none could be reopened.
			logger.debug(getClass().getSimpleName(), "cannot found any available connection.");
		}catch(Exception e){
			// Any other exception is logged and swallowed, and null is returned.
			logger.debug(getClass().getSimpleName(), "DbPoolBean.getConnection: " + e);
			e.printStackTrace();
		}
		return null;
	}    

	/**
	 * In manual-commit mode, uncommitted work is rolled back before the slot is matched, even when
	 * the connection is not from this pool. Restoring auto-commit leaves the connection in a
	 * neutral state, and reserveConnection switches it off again.
	 */
	public synchronized void releaseConnection(DbConnection connection) {			
		//reset for reserve connection when autocommit is false;
		if(!poolConfig.isAutoCommit()){
			try{connection.rollback();}catch(Exception e){/*do nothing*/}
			try{connection.setAutoCommit(true);}catch(Exception e){/*do nothing*/}
		}
		for(int i = 0; i < connections.size(); i++){	
			// a slot may hold null after a failed re-connect
			if(connections.get(i) != null && connections.get(i).equals(connection)){
				inUse.set(i, false);
				// Stamping the time here makes the idle timeout count from release, not from
				// reservation.
				lastUsed.set(i, System.currentTimeMillis());
				return;
			}
		}				
	}

	/**
	 * Rolls back (in manual-commit mode) and closes every slot, ignoring errors including those
	 * from null slots. It then drops the connection and in-use lists, so init must run again
	 * before the pool can be reused.
	 */
	public synchronized void destroy(){
		for(int i = 0; i < connections.size(); i++){
			if(!poolConfig.isAutoCommit()){
				try{connections.get(i).rollback();}catch(Exception e){}
			}
			try{connections.get(i).close();}catch(Exception e){}
			logger.debug(getClass().getSimpleName(), "Connection closed!");
			inUse.set(i, false);
			lastUsed.set(i, System.currentTimeMillis());
		}
		connections = null;
		inUse = null;
		logger.debug(getClass().getSimpleName(), "Success to close all Connections");
	}
	
	protected void finalize() throws Throwable{
		// Lets garbage collection close any connections still open.
		destroy();
		super.finalize();
	}
	public JdbcDbConfig getDbConfig() {
		return config;
	}
	public void setDbConfig(JdbcDbConfig config) {
		this.config = config;
	}
	public JdbcDbPoolConfig getDbPoolConfig() {
		return poolConfig;
	}
	public void setDbPoolConfig(JdbcDbPoolConfig poolConfig) {
		this.poolConfig = poolConfig;
	}
	
	public JdbcDbHelper getDbHelper() {
		return helper;
	}
	public void setDbHelper(JdbcDbHelper helper) {
		this.helper = helper;
	}
	
	public List<DbConnection> getConnections() {
		return connections;
	}
	/**
	 * Marks every supplied connection free as of now. A null argument leaves the existing flag
	 * lists untouched.
	 */
	public void setConnections(ArrayList<DbConnection> connections) {
		this.connections = connections;
		if(this.connections != null){
			this.inUse = new ArrayList();
			this.lastUsed = new ArrayList();
			for(int i = 0; i < this.connections.size(); i++){
				this.inUse.add(false);
				this.lastUsed.add(System.currentTimeMillis());
			}
		}
	}
	/**
	 * A connection passes immediately unless it has a recorded exception or is flagged for
	 * checking. A recorded exception marks every idle connection, including this one, for checking
	 * and is then cleared. A flagged connection is probed with isValid, and the result decides the
	 * flag. Any exception, including a failed cast for a connection that is not a
	 * JdbcDbConnection, counts as a failure.
	 */
	private boolean checkConnection(DbConnection conn){
		try{									
			if(((JdbcDbConnection)conn).getLastException() != null || ((JdbcDbConnection)conn).isNeedChecked()){
				if(((JdbcDbConnection)conn).getLastException() != null){
					//need check all connections
					logger.log(Logger.Level.DEBUG, getClass().getSimpleName(), "[" + connections.indexOf(conn) + "] last exception not null: [" + ((JdbcDbConnection)conn).getLastException() + "]"
							, ((JdbcDbConnection)conn).getLastException());
					for(int i = 0; i < connections.size(); i++){
						if(!inUse.get(i)){
							((JdbcDbConnection)connections.get(i)).setNeedChecked(true);
						}
					}
					((JdbcDbConnection)conn).setLastException(null);
				}
				// isValid(10) waits up to 10 seconds for the driver's liveness check.
				boolean valid = false;
				// check if the connection is disconnected
				if(!(valid = ((JdbcDbConnection)conn).getConn().isValid(10))){
					//connection is disconnected, need recover before re-use
					((JdbcDbConnection)conn).setNeedChecked(true);
					logger.debug(getClass().getSimpleName(), "[" + connections.indexOf(conn) + "] disconnected while conn.isValid is false");
				}else{
					((JdbcDbConnection)conn).setNeedChecked(false);
				}
				return valid;
			}				
			// Unflagged connections are trusted without a probe.
			return true;
		}catch(Exception e){
			logger.debug(getClass().getSimpleName(), "Connection is Disconnected " + e);
			return false;
		}
	}
}
