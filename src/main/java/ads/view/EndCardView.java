/*
 * End-card view whose presenter type is EndCardItem; it adds no members.
 */
package ads.view;

import adpresenter.EndCardItem;

public interface EndCardView extends AdView2<EndCardItem> {
}
