// Stand-in for the maker's enterprise library JmxUtil: registers MBeans on the platform MBean server.
package com.wellerix.enterprise;

import java.lang.management.ManagementFactory;

import javax.management.JMException;
import javax.management.ObjectName;

public class JmxUtil {
  public static void register(Object mbean, String objectName) {
    try {
      ManagementFactory.getPlatformMBeanServer().registerMBean(mbean, new ObjectName(objectName));
    } catch (JMException e) {
      throw new IllegalStateException("Cannot register MBean " + objectName, e);
    }
  }
}
