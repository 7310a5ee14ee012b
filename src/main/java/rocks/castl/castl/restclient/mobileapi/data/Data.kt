/*
 * Empty open base class that several API models here extend.
 */
package rocks.castl.castl.restclient.mobileapi.data

open class Data
