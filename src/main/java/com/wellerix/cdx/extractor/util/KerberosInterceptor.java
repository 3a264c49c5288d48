/*
 * A CXF interceptor registered for the post-logical phase that attaches a GSS credential to each
 * message it handles. The credential is created for the default principal with INITIATE_AND_ACCEPT
 * usage and stored under the GSSCredential class name, only when the message holds none yet. A
 * GSSException is logged and rethrown unchecked.
 */
package com.wellerix.cdx.extractor.util;

import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KerberosInterceptor extends AbstractPhaseInterceptor<Message> {
  private static final Logger LOG = LoggerFactory.getLogger(KerberosInterceptor.class);

  KerberosInterceptor() {
    super("post-logical");
  }

  @Override
  public void handleMessage(Message message) throws Fault {
    try {
      if (!message.containsKey(GSSCredential.class.getName())) {
        message.put(GSSCredential.class.getName(),
                GSSManager.getInstance().createCredential(GSSCredential.INITIATE_AND_ACCEPT));
      }
    } catch (GSSException e) {
      LOG.error("Unable to fetch GSSCredential.", e);
      throw new RuntimeException(e);
    }
  }
}
