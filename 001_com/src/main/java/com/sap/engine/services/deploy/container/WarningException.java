/*
 * Checked exception declaring nothing itself, so no message or cause can be passed in.
 */
package com.sap.engine.services.deploy.container;

public class WarningException extends Exception {
}
