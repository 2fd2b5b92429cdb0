// Stand-in for icepick (frankiesardo:icepick), which is not served: marks a field kept across
// instance-state saves. The app writes its <Class>$$Icepick injectors by hand, so no processor reads it.
package icepick;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.FIELD)
public @interface State {
}
