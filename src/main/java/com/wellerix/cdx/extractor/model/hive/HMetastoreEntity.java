/*
 * Parent of the metastore model classes; it fixes every subclass's service type to HMS, so
 * subclasses supply only their entity type.
 */
package com.wellerix.cdx.extractor.model.hive;

import com.wellerix.cdx.extractor.model.MetadataElement;
import com.wellerix.cdx.extractor.model.ServiceType;

/**
 * Base class for all HMSMetadata entities.
 */
public abstract class HMetastoreEntity extends MetadataElement {
    @Override
    public ServiceType getServiceType() {
        return ServiceType.HMS;
    }
}
