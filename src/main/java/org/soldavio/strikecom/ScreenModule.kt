/*
 * Registers the app's screen presenters with a Kodein container so that each screen can get a
 * presenter wired to its own view. The module is an object typed as a function over DI.Builder, so
 * container setup calls it with its builder and every binding below is added to that builder. No
 * presenter is created here. Each one is built only when a caller asks the container for that
 * presenter type and hands over the matching view.
 */
package org.soldavio.strikecom

import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.factory
import org.soldavio.strikecom.screen.presenter.comment.MessagesPresenter
import org.soldavio.strikecom.screen.presenter.filter.FilterMapPresenter
import org.soldavio.strikecom.screen.presenter.filter.FilterPresenter
import org.soldavio.strikecom.screen.presenter.map.MapsPresenter
import org.soldavio.strikecom.screen.presenter.other.AboutPresenter
import org.soldavio.strikecom.screen.presenter.other.GalleryPagePresenter
import org.soldavio.strikecom.screen.presenter.other.SourcePresenter
import org.soldavio.strikecom.screen.presenter.post.HistoryPresenter
import org.soldavio.strikecom.screen.presenter.post.InputPresenter
import org.soldavio.strikecom.screen.presenter.post.PostPresenter
import org.soldavio.strikecom.screen.presenter.post.PostsPagePresenter
import org.soldavio.strikecom.screen.presenter.post.PostsPresenter
import org.soldavio.strikecom.screen.presenter.post.PostsShortPresenter
import org.soldavio.strikecom.screen.presenter.post.SendPostPresenter
import org.soldavio.strikecom.screen.presenter.report.ReportPresenter
import org.soldavio.strikecom.screen.presenter.setting.AuthPresenter
import org.soldavio.strikecom.screen.presenter.setting.ChooseLocationPresenter
import org.soldavio.strikecom.screen.presenter.setting.RegionsPresenter
import org.soldavio.strikecom.screen.presenter.setting.SettingPresenter
import org.soldavio.strikecom.screen.presenter.setting.SettingPushPresenter
import org.soldavio.strikecom.screen.presenter.setting.UpdateUserPresenter
import org.soldavio.strikecom.screen.view.comment.MessagesView
import org.soldavio.strikecom.screen.view.filter.FilterMapView
import org.soldavio.strikecom.screen.view.filter.FilterView
import org.soldavio.strikecom.screen.view.map.MapsView
import org.soldavio.strikecom.screen.view.other.AboutView
import org.soldavio.strikecom.screen.view.other.GalleryPageView
import org.soldavio.strikecom.screen.view.other.SourceView
import org.soldavio.strikecom.screen.view.post.HistoryView
import org.soldavio.strikecom.screen.view.post.InputView
import org.soldavio.strikecom.screen.view.post.PostView
import org.soldavio.strikecom.screen.view.post.PostsPageView
import org.soldavio.strikecom.screen.view.post.PostsShortView
import org.soldavio.strikecom.screen.view.post.PostsView
import org.soldavio.strikecom.screen.view.post.SendPostView
import org.soldavio.strikecom.screen.view.report.ReportView
import org.soldavio.strikecom.screen.view.setting.AuthView
import org.soldavio.strikecom.screen.view.setting.ChooseLocationView
import org.soldavio.strikecom.screen.view.setting.RegionView
import org.soldavio.strikecom.screen.view.setting.SettingPushView
import org.soldavio.strikecom.screen.view.setting.SettingView
import org.soldavio.strikecom.screen.view.setting.UpdateUserView

// Binds each screen presenter to a factory that builds it from its view.
internal object ScreenModule : (DI.Builder) -> Unit {
    /**
     * Works only on the builder passed in and holds no state of its own, so its only effect is the
     * 21 bindings below. Kodein rejects a second binding of the same type unless overriding is
     * enabled. Applying this module twice to one builder, or also binding one of these presenters
     * elsewhere, would therefore fail when the container is built.
     */
    override fun invoke(di: DI.Builder) {
        // A factory binding takes one argument and runs its lambda on every request, so two
        // lookups with the same AuthView give two separate AuthPresenter objects. A screen that
        // needs a single presenter must keep the one it receives. The lookup must name AuthView as
        // the argument type, because the binding is keyed by both the presenter type and its
        // argument type.
        di.bind<AuthPresenter>() with di.factory { view: AuthView -> AuthPresenter(view) }
        di.bind<UpdateUserPresenter>() with di.factory { view: UpdateUserView -> UpdateUserPresenter(view) }
        di.bind<InputPresenter>() with di.factory { view: InputView -> InputPresenter(view) }
        di.bind<FilterPresenter>() with di.factory { view: FilterView -> FilterPresenter(view) }
        di.bind<FilterMapPresenter>() with di.factory { view: FilterMapView -> FilterMapPresenter(view) }
        di.bind<MessagesPresenter>() with di.factory { view: MessagesView -> MessagesPresenter(view) }
        di.bind<PostsShortPresenter>() with di.factory { view: PostsShortView -> PostsShortPresenter(view) }
        di.bind<PostsPresenter>() with di.factory { view: PostsView -> PostsPresenter(view) }
        di.bind<SendPostPresenter>() with di.factory { view: SendPostView -> SendPostPresenter(view) }
        // PostPresenter and PostsPresenter are separate bindings, each keyed by its own type, so a
        // lookup for one never yields the other.
        di.bind<PostPresenter>() with di.factory { view: PostView -> PostPresenter(view) }
        di.bind<PostsPagePresenter>() with di.factory { view: PostsPageView -> PostsPagePresenter(view) }
        di.bind<MapsPresenter>() with di.factory { view: MapsView -> MapsPresenter(view) }
        di.bind<GalleryPagePresenter>() with di.factory { view: GalleryPageView -> GalleryPagePresenter(view) }
        di.bind<AboutPresenter>() with di.factory { view: AboutView -> AboutPresenter(view) }
        di.bind<SettingPresenter>() with di.factory { view: SettingView -> SettingPresenter(view) }
        di.bind<SettingPushPresenter>() with di.factory { view: SettingPushView -> SettingPushPresenter(view) }
        di.bind<SourcePresenter>() with di.factory { view: SourceView -> SourcePresenter(view) }
        di.bind<ChooseLocationPresenter>() with di.factory { view: ChooseLocationView -> ChooseLocationPresenter(view) }
        di.bind<HistoryPresenter>() with di.factory { view: HistoryView -> HistoryPresenter(view) }
        di.bind<ReportPresenter>() with di.factory { view: ReportView -> ReportPresenter(view) }
        // Pairs RegionsPresenter with RegionView, so a lookup for this presenter must pass a
        // RegionView as its argument.
        di.bind<RegionsPresenter>() with di.factory { view: RegionView -> RegionsPresenter(view) }
    }
}
