package filebrowser;

/**
 * TemplateConfig.isCustomDb has the same signature but does not declare this interface.
 */
public interface CustomDbCheck {
    boolean isCustomDb();
}
