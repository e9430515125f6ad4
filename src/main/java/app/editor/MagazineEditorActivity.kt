package app.editor

/**
 * The magazine editor under the name the magazine menus use: it is the create-or-edit magazine
 * screen, [magazine.CreateMagazineActivity].
 */
typealias MagazineEditorActivity = magazine.CreateMagazineActivity
