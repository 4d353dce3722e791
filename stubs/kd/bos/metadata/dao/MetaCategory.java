/** Stand-in for the platform's kd.bos.metadata.dao.MetaCategory: kinds of metadata. */
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form
}
