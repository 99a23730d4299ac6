package filebrowser;

/**
 * Implemented by TemplateConfig.
 */
public interface CustomDbCheck {
    boolean isCustomDb();
}
