/*
 * Socket SQL server. start opens a ServerSocket and a background thread whose accept loop passes
 * each client socket to the Dispatcher as a ClientHandler. Each handler serves one request per
 * socket. It reads a length-prefixed XML request and answers hello, conn and close_conn itself. It
 * routes anything else to the matching DbConnection's process, writes the length-prefixed XML
 * reply and closes the socket. Open connections are kept in connMgr as timed entries keyed by
 * connection id. Process and close_conn requests are honoured only from the host that opened the
 * connection.
 */
package com.hg.sql;

import com.hg.util.ConnectionManager;
import com.hg.util.Dispatcher;
import com.hg.util.FileHandle;
import com.hg.util.HgException;
import com.hg.util.HgLogger;
import com.hg.util.NumberUtil;
import com.hg.util.SysMgr;
import com.hg.util.TimedEntry;
import com.hg.util.XmlRequest;
import com.hg.util.XmlResponse;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Iterator;
import java.util.Properties;

/**
 * SQL服务
 */
public class Server implements Runnable {
  /**
   * 服务是否启动
   */
  private volatile boolean running = false;
  /**
   * 服务线程
   */
  private Thread serverThread;
  /**
   * 所属数据库
   */
  protected DatabaseManager database;
  /**
   * 服务端口
   */
  protected int port = 1977;

  /**
   * Socket服务器
   */
  public ServerSocket serverSocket;

  /**
   * 联结管理
   */
  public ConnectionManager connMgr;

  public int getPort() {
    return port;
  }

  /**
   * 服务是否已启动
   * @return
   */
  public boolean isStart() {
    return running;
  }

  /**
   * 启动服务
   * @throws HgException
   */
  public void start(int port) throws HgException {
    // running is set before the thread starts so that its loop is entered. If the socket cannot be
    // opened, running stays false and the error is wrapped. Calling start while already running
    // throws.
    if (!running) {
      this.port = port;

      try {
        serverSocket = new ServerSocket(port);
        running = true;
        serverThread = new Thread(this);
        serverThread.start();
      } catch (Exception e) {
        throw new HgException(e);
      }
      HgLogger.info("服务开始,端口" + this.port);
    }
    else {
      throw new HgException("服务器已经启动");
    }
  }

  /**
   * 启动服务
   * @throws HgException
   */
  public void start() throws HgException {
    start(this.port);
  }

  /**
   * 停止服务
   * @throws HgException
   */
  public void stop() throws HgException {
    if (running) {
      try {
        // Clearing running and closing the socket makes the blocked accept throw. The server
        // thread then sees the closed socket and exits.
        running = false;
        serverSocket.close();
        HgLogger.info("服务关闭");
      } catch (IOException e) {
        throw new HgException(e);
      }
    }
    else {
      throw new HgException("服务器未启动");
    }
  }

  /**
   * 构造方法
   * @throws HgException
   */
  protected Server() throws HgException{
    // init is called from this constructor, so an override runs before any subclass field
    // initializers.
    SysMgr.init();
    connMgr = new ConnectionManager();
    init();
  }

  public void init() throws HgException { }

  /**
   * 执行参数所指的启动脚本(ATTACH DATABASE), 按各数据库设置中的user/password加入其唯一用户, 在设置sql.port的端口启动服务
   */
  public static void main(String[] args) throws Exception {
    // Reads the script file named by the first argument as UTF-8. The port passed to start uses
    // the port field, 1977, as the default given to NumberUtil.toInt.
    Server server = new Server();
    server.database = new DatabaseManager();
    new ScriptExecutor(server.database).executeScript(new String(new FileHandle(args[0]).getContent(), "UTF-8"));
    for (Iterator it = server.database.databases.values().iterator(); it.hasNext(); ) {
      Database db = (Database) it.next();
      Properties props = new Properties();
      // Each database's config text is read as properties. The user is stored under its name in
      // upper case.
      props.load(new StringReader(String.valueOf(db.config)));
      String user = props.getProperty("user");
      if (user != null) {
        db.authority.users.put(user.toUpperCase(), new User(user, props.getProperty("password"), ""));
      }
    }
    server.start(NumberUtil.toInt(SysMgr.getProperty("sql.port"), server.port));
  }

  protected ClientHandler createClientHandler(Socket socket){
    return new ClientHandler(this,socket);
  }

  protected class ClientHandler implements Dispatcher.Task {
    protected Socket socket;
    protected Server server;

    public ClientHandler(Server server,Socket socket) {
      this.server = server;
      this.socket = socket;
    }

    protected XmlRequest readRequest() throws Exception {
      DataInputStream dis = new DataInputStream(socket.getInputStream());

      String xml = com.hg.util.StreamUtils.readLengthPrefixed(dis);

      return new XmlRequest(xml);
    }

    protected void writeResponse(XmlResponse resp) throws Exception {
      DataOutputStream dos = new DataOutputStream(socket.getOutputStream());
      com.hg.util.StreamUtils.writeLengthPrefixed(dos,resp.toXml2());
      dos.flush();
    }

    /**
     * Any exception from reading or handling becomes a failed response carrying the message and
     * the stack text. The reply is then written, and the socket is closed in the finally block.
     */
    public void run() throws Exception {
      XmlResponse resp = new XmlResponse();

      try {
        XmlRequest req = readRequest();
        if (req.command.equals("hello")) {
          resp.success = true;
          // ok reports only whether the connection id is registered; no host check is made.
          resp.putString("ok",String.valueOf(server.connMgr.get(req.connectionName)!=null));
        }
        else if (req.command.equals("conn")) {
          String inst = req.getString("inst");
          String user = req.getString("user");
          String pass = req.getString("pass");

          try {
            HgLogger.info("尝试连接数据库,IP(" + socket.getInetAddress().getHostAddress() +
                          ") 用户(" + user + ") 数据库(" + inst + ")");
            DbConnection conn = server.database.connect(inst, user, pass);

            conn.host = socket.getInetAddress().getHostAddress();
            // The entry's onExpire closes the connection when the entry expires and logs any
            // failure to close.
            server.connMgr.put(conn.connId, new TimedEntry(conn) {
              public void onExpire() {
                try {
                  ((DbConnection)value).close();
                }
                catch (HgException ex) {
                  HgLogger.error(ex);
                }
              }
            });
            resp.putString("connid", conn.connId);
            resp.success = true;
            HgLogger.info("连接成功,连接ID:" + conn.connId);
          }
          catch (Exception ex) {
            resp.success = false;
            resp.errorMessage = HgException.getStackMsg(ex);
            HgLogger.info("连接失败:" + resp.errorMessage);
          }
 }
        else if (req.command.equals("close_conn")) {
          String connid = req.connectionName;

          try {
            HgLogger.info("尝试断开连接,连接ID:" + connid);
            DbConnection conn = (DbConnection) server.connMgr.get(connid);
            // Closing is refused only when the id is registered from a different host. An unknown
            // id is removed and reported as success.
            if (conn != null && !socket.getInetAddress().getHostAddress().equals(conn.host)) {
              resp.success = false;
              resp.errorMessage = "无效连接";
              HgLogger.info("断开连接失败:" + resp.errorMessage);
            }
            else {
              server.connMgr.remove(connid);
              resp.success = true;
              HgLogger.info("断开连接");
            }
          }
          catch (Exception ex) {
            resp.success = false;
            resp.errorMessage = HgException.getStackMsg(ex);
            HgLogger.info("断开连接失败:" + resp.errorMessage);
          }
        }
        else {
          String connid = req.connectionName;
          DbConnection conn = (DbConnection) server.connMgr.get(connid);

          // Other commands need a registered connection opened from this same host, and process
          // builds the whole reply.
          if (conn!=null && conn.host.equals(socket.getInetAddress().getHostAddress())) {
            resp = conn.process(req);
          }
          else {
            resp.success = false;
            resp.errorMessage = "无效连接";
          }
        }
      } catch (Exception e) {
        resp.success = false;
        resp.errorMessage = e.getMessage();
        resp.causeMessage = HgException.getStackMsg(e);
      }
      try {
        writeResponse(resp);
      } finally {
        socket.close();
      }
    }
  }

  public String conn(String instanceName, String userName, String password) {
    return "";
  }

  public void closeConn(String connectionId){
  }

  /**
   * 后台线程处理接收客户请求并作出响应
   */
  public void run() {
    Socket client;
    // Accept failures on an open socket are logged and the loop continues. Once the socket is
    // closed the loop ends, as it also does when running turns false.
    while (running) {
      try {
        client = serverSocket.accept();
        Dispatcher.instance().submit(createClientHandler(client));
      } catch (Exception ex) {
        if (serverSocket.isClosed()) {
          break;
        }
        else {
          HgLogger.error(ex);
          continue;
        }
      }
    }
  }

}
