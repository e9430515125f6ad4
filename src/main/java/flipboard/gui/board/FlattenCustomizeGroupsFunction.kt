package flipboard.gui.board

import Zc.l_2
import Zc.o_2
import cd.f_2
import flipboard.model.flapresponse.CustomizeBoardResponse
import flipboard.model.flapresponse.TopicGroup
import java.util.concurrent.atomic.AtomicReference

internal class FlattenCustomizeGroupsFunction(private val singleGroup: AtomicReference<Boolean?>) : f_2<CustomizeBoardResponse, o_2<out TopicGroup>> {

    override fun apply(customizeBoardResponse: CustomizeBoardResponse): o_2<out TopicGroup> {
        // Recorded before groups are emitted so each group's consumer sees the final value.
        singleGroup.set(customizeBoardResponse.getGroups().size == 1)
        return l_2.S(customizeBoardResponse.getGroups())
    }
}
