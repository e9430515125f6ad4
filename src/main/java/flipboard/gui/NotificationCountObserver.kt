package flipboard.gui

import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Predicate
import flipboard.activities.BaseActivity
import flipboard.gui.section.addBoardForTopic
import flipboard.service.DefaultUserScope
import flipboard.service.SectionTopicRequest
import flipboard.service.UserScope
import flipboard.service.UserSession
import app.rx.LifecycleBinder
import app.notifications.NotificationsManager
import app.math.RxUtils

/**
 * Listens to user events while the activity is alive: topic requests open the add-board flow,
 * other notification events report the unread notification count.
 */
object NotificationCountObserver {

    fun observeNotificationsCount(
        activity: BaseActivity,
        onNotificationsCountChanged: (Int) -> Unit
    ) {
        val events = UserSession.userScopes.filter(NotificationEventFilter)
        RxUtils.mainThread(LifecycleBinder.bind(events, activity))
            .doOnNext(NotificationEventConsumer(activity, onNotificationsCountChanged))
            .subscribe()
    }

    private object NotificationEventFilter : Predicate<UserScope> {
        fun isNotificationEvent(event: UserScope?): Boolean {
            return when (event) {
                is SectionTopicRequest, is DefaultUserScope -> true

                else -> false
            }
        }

        override fun test(t: UserScope): Boolean {
            return isNotificationEvent(event = t)
        }
    }

    private class NotificationEventConsumer(
        private val activity: BaseActivity,
        private val onNotificationsCountChanged: (Int) -> Unit
    ) : Consumer<UserScope> {
        fun handleEvent(event: UserScope?) {
            when (event) {
                is SectionTopicRequest -> {
                    addBoardForTopic(activity,
                        event.section,
                        event.rootTopicId,
                        event.title
                    )
                }

                is DefaultUserScope -> {
                    onNotificationsCountChanged(NotificationsManager.instance.unreadTotal)
                }

                else -> Unit
            }
        }

        override fun accept(t: UserScope) {
            handleEvent(t)
        }
    }
}
