/*
 * Empty base type under which ShareSheetConfig stores context-specific share settings.
 */
package rocks.castl.castl.model.config;

public class ShareSheetContextConfig {
}
