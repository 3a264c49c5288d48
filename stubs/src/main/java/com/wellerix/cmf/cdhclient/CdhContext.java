// Stand-in for the maker's cdh-client CdhContext: the Hadoop object factory of the thread running
// a CdhExecutor task.
package com.wellerix.cmf.cdhclient;

public class CdhContext {
  private static final ThreadLocal<CdhContext> CURRENT = new ThreadLocal<>();

  private final CdhHadoopObjectFactory hadoopFactory;

  protected CdhContext() {
    this(new CdhHadoopObjectFactory(null));
  }

  public CdhContext(CdhHadoopObjectFactory hadoopFactory) {
    this.hadoopFactory = hadoopFactory;
  }

  /**
   * The context a CdhExecutor set for this thread; outside an executor, one for the process's
   * own login user.
   */
  public static CdhContext getCurrentContext() {
    CdhContext context = CURRENT.get();
    return context != null ? context : new CdhContext();
  }

  static void setCurrentContext(CdhContext context) {
    if (context == null) {
      CURRENT.remove();
    } else {
      CURRENT.set(context);
    }
  }

  public CdhHadoopObjectFactory getHadoopFactory() {
    return hadoopFactory;
  }
}
