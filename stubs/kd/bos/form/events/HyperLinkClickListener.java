// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.form.events;

/** Listens to hyperlink clicks of a report list. */
public interface HyperLinkClickListener {

    void hyperLinkClick(HyperLinkClickEvent event);
}
