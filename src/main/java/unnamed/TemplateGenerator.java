/*
 * Contract for producing TemplateItem lists; each implementation decides how it reads max.
 */
package unnamed;

import java.util.List;

public interface TemplateGenerator {
    List<TemplateItem> generate(int max);
}
