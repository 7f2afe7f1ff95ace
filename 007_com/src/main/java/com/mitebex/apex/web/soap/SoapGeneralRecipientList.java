/*
 * Declares a type with no methods, so implementing it requires nothing.
 */
package com.mitebex.apex.web.soap;

public interface SoapGeneralRecipientList {

}
