package flipboard.gui.board

import Zc.l_2
import Zc.o_2
import cd.f_2
import flipboard.model.TopicInfo

internal object EmptyTopicListOnErrorFunction : f_2<Throwable, o_2<out List<TopicInfo>>> {

    /**
     * Errors yield an empty stream, so the search emits nothing instead of failing.
     */
    override fun apply(it: Throwable): o_2<out List<TopicInfo>> {
        return l_2.F()
    }
}
