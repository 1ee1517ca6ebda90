/*
 * Builds the app's side menu as an expandable list. A header shows the signed-in user's name, plus
 * the first franchise for students. Below it come language groups whose children open book
 * screens, then a final logout entry. initData fills listMenu (groups in display order) and
 * listMenuGroups (group to children, or null for a leaf), and the adapter and both click listeners
 * read these by group position. A click stores the item's language and library choice in the user
 * manager, then hands the item to the host activity through MenuBehaviour. If no user with user
 * information is found, loggofUserFromShared is called and the login screen replaces the activity.
 */
package belrevik.influxaudiobook.fragment;

import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import belrevik.influxaudiobook.R;
import belrevik.influxaudiobook.activity.LoginActivity;
import belrevik.influxaudiobook.activity.interfaces.MenuBehaviour;
import belrevik.influxaudiobook.application.InfluxAudioBookApplication;
import belrevik.influxaudiobook.fragment.adapter.MenuAdapter;
import belrevik.influxaudiobook.model.Franchise;
import belrevik.influxaudiobook.model.InfluxAudioBookMenuItem;
import belrevik.influxaudiobook.model.User;
import belrevik.influxaudiobook.model.enums.EnumLanguages;
import belrevik.influxaudiobook.model.enums.EnumTeacherType;
import belrevik.influxaudiobook.utils.InfluxAudioBookConstants;

public class InfluxAudioBookMenu extends BaseFragment {
	/**
	 * Group items in display order; the index here is the groupPosition that the list callbacks
	 * receive.
	 */
	private List<InfluxAudioBookMenuItem> listMenu;
	/**
	 * Maps each group to its child items; a null value marks a group with no children, such as the
	 * logout entry, which is acted on directly when clicked.
	 */
	private HashMap<InfluxAudioBookMenuItem, List<InfluxAudioBookMenuItem>> listMenuGroups = null;
	private MenuAdapter adapter;
	private boolean personalize = false;
	private ExpandableListView listView;

	private MenuBehaviour menuBehaviour;
	private final Handler drawerHandler = new Handler();
	private ImageView imgUser = null;
	private TextView txtUserName = null;
	private TextView txtFranchise = null;
	/**
	 * Intent extra key, set to true when the menu sends the user back to login because no
	 * authenticated user was found.
	 */
	public static final String ERROR_VALIDATING_USER_AUTHENTICATED = "ERROR_VALIDATING_USER_AUTHENTICATED";

	public InfluxAudioBookMenu() {
		// layoutId, inherited from BaseFragment, selects the menu layout for this fragment.
		layoutId = R.layout.menu;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Checked again on every resume, so a session lost while the fragment was in the
		// background still leads to the login screen.
		User userAuthenticated = InfluxAudioBookApplication.getUserManager().getUser();

		if (userAuthenticated == null || userAuthenticated.getUserInformation() == null) {

			InfluxAudioBookApplication.loggofUserFromShared(InfluxAudioBookApplication.getUserManager().getUser());
			Intent intent = new Intent(getActivity(), LoginActivity.class);
			intent.putExtra(ERROR_VALIDATING_USER_AUTHENTICATED, true);
			// The hosting activity is finished before login starts, so back navigation does not
			// return to the menu.
			getActivity().finish();
			startActivity(intent);

		}
	}

	@Override
	protected void initComponent(View view) {
		listView = view.findViewById(R.id.menu_listView);
		final View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.menu_header_logged, null);

		imgUser = headerView.findViewById(R.id.profile_image);
		txtUserName = headerView.findViewById(R.id.txtUsername);
		txtFranchise = headerView.findViewById(R.id.txtFranchise);
		listView.addHeaderView(headerView);

		// If the host does not implement MenuBehaviour, menuBehaviour stays null and selections
		// and logoff quietly do nothing.
		if (getActivity() instanceof MenuBehaviour) {
			menuBehaviour = (MenuBehaviour) getActivity();
		}
	}

	@Override
	protected void initListeners() {
		// PRINCIPAL ITEMS
		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				// Only groups without children trigger an action, with childPosition -1. Returning
				// false keeps the list's default expand/collapse handling.
				if (groupPosition >= 0 && groupPosition < listMenu.size()) {
					if (listMenuGroups.get(listMenu.get(groupPosition)) == null) {
						actionSelectedMenu(groupPosition, -1);
					}
				}
				return false;
			}
		});

		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				if (groupPosition >= 0 && groupPosition < listMenu.size()) {
					// Only groups with a non-null child list reach the action here, so a child
					// click always has a list to index.
					if (listMenuGroups.get(listMenu.get(groupPosition)) != null) {
						if (listMenuGroups.containsKey((listMenu.get(groupPosition)))) {
							actionSelectedMenu(groupPosition, childPosition);
						}
					}
				}
				return false;
			}
		});
	}

	@Override
	protected void initData() {

		// Fresh collections on each call, so reloading data does not duplicate menu entries.
		listMenu = new ArrayList<InfluxAudioBookMenuItem>();
		listMenuGroups = new HashMap<InfluxAudioBookMenuItem, List<InfluxAudioBookMenuItem>>();
		User user = InfluxAudioBookApplication.getUserManager().getUser();
		// initData writes to txtUserName and txtFranchise, so initComponent must already have
		// filled them.
		if (user != null && user.getUserInformation() != null) {
			txtUserName.setText(user.getUserInformation().getName());

			try {
				// The role's reference code picks the menu. Any exception here, for example a null
				// role, logs off through MenuBehaviour, and building still continues below with
				// the logout entry and adapter.
				switch (InfluxAudioBookApplication.getUserManager().getUser().getRole().getReferenceCode()) {
					case STUDENT:
						if (InfluxAudioBookApplication.getUserManager().getUser().getFranchises() != null
								&& InfluxAudioBookApplication.getUserManager().getUser().getFranchises().size() > 0) {
							// Only the first franchise is shown, and only when the list is
							// non-empty.
							Franchise franchise = InfluxAudioBookApplication.getUserManager().getUser().getFranchises().get(0);
							txtFranchise.setText(franchise.getName());
						}
						buildStudentMenu();
						break;
					case TEACHER:
						buildProfessorMenu();
						break;
					case STUDY_HALL:
						buildStudyHallMenu();
						break;
					// Any other role gets a menu with only the logout entry.
					default:
						break;
				}
			} catch (Exception e) {
				actionLogooffAux();
			}

			// The logout entry has a null fragment class, which is how actionSelectedMenu
			// recognises it.
			listMenu.add(new InfluxAudioBookMenuItem("Sair", R.drawable.icon_loggout, null));
			listMenuGroups.put(listMenu.get(listMenu.size() - 1), null);

			adapter = new MenuAdapter(getActivity(), listMenu, listMenuGroups);
			listView.setAdapter(adapter);

			expandGroups();
		} else {
			InfluxAudioBookApplication.loggofUserFromShared(InfluxAudioBookApplication.getUserManager().getUser());
			Intent intent = new Intent(getActivity(), LoginActivity.class);
			intent.putExtra(ERROR_VALIDATING_USER_AUTHENTICATED, true);
			getActivity().finish();
			startActivity(intent);
		}

	}

	/**
	 * Expands every group. This relies on each group being a separate map key, so the map size
	 * equals the group count; a student gets English, Spanish and Sair, which expands groups 0 to
	 * 2.
	 */
	private void expandGroups() {
		for (int i = 0; i < this.listMenuGroups.size(); i++) {
			listView.expandGroup(i);
		}
	}

	/**
	 * Two groups, English and Spanish, each with one audios child whose dicInfo carries its
	 * language.
	 */
	private void buildStudentMenu() {
		List<InfluxAudioBookMenuItem> itemsEnglish = new ArrayList<InfluxAudioBookMenuItem>();

		InfluxAudioBookMenuItem menu = new InfluxAudioBookMenuItem(getString(R.string.label_item_english), R.drawable.icon_flag_english, null);
		listMenu.add(menu);
		// This null is replaced below by the child list under the same key. It only registers the
		// header in the meantime.
		listMenuGroups.put(listMenu.get(listMenu.size() - 1), null);

		Map<String, Object> dicInfo = new HashMap<String, Object>();
		dicInfo.put("selectedLanguage", EnumLanguages.ENGLISH);
		itemsEnglish.add(new InfluxAudioBookMenuItem(getString(R.string.label_item_audios), R.drawable.icon_menu_books, Books.class, dicInfo));

		// Replaces the null placeholder, so this group now has children and responds to child
		// clicks.
		listMenuGroups.put(menu, itemsEnglish);

		List<InfluxAudioBookMenuItem> itemsSpanish = new ArrayList<InfluxAudioBookMenuItem>();
		menu = new InfluxAudioBookMenuItem(getString(R.string.label_item_spanish), R.drawable.icon_flag_espanish, null);
		listMenu.add(menu);
		listMenuGroups.put(listMenu.get(listMenu.size() - 1), null);

		dicInfo = new HashMap<String, Object>();
		dicInfo.put("selectedLanguage", EnumLanguages.SPANISH);
		itemsSpanish.add(new InfluxAudioBookMenuItem(getString(R.string.label_item_audios), R.drawable.icon_menu_books, Books.class, dicInfo));
		listMenuGroups.put(menu, itemsSpanish);
	}

	/**
	 * Two language groups with three children each: graduation, professor and tests audios. Each
	 * child's dicInfo has its language and an EnumTeacherType.
	 */
	private void buildProfessorMenu() {
		List<InfluxAudioBookMenuItem> itemsEnglish = new ArrayList<InfluxAudioBookMenuItem>();
		EnumLanguages lang = EnumLanguages.ENGLISH;

		InfluxAudioBookMenuItem menu = new InfluxAudioBookMenuItem(getString(R.string.label_item_english), R.drawable.icon_flag_english, null);

		listMenu.add(menu);
		listMenuGroups.put(listMenu.get(listMenu.size() - 1), null);

		Map<String, Object> dicInfo = new HashMap<String, Object>();
		dicInfo.put("selectedLanguage", lang);
		dicInfo.put("selectedAudios", EnumTeacherType.STUDENT);
		itemsEnglish.add(new InfluxAudioBookMenuItem(getString(R.string.label_item_audio_graduation), R.drawable.icon_menu_books, Books.class, dicInfo));

		// Later items are appended to this same list object, so they also show under the group;
		// the repeated puts map the same list again.
		listMenuGroups.put(menu, itemsEnglish);

		dicInfo = new HashMap<String, Object>();
		dicInfo.put("selectedLanguage", lang);
		dicInfo.put("selectedAudios", EnumTeacherType.TEACHER);
		itemsEnglish.add(new InfluxAudioBookMenuItem(getString(R.string.label_item_audio_professor), R.drawable.icon_menu_books, Books.class, dicInfo));

		listMenuGroups.put(menu, itemsEnglish);

		dicInfo = new HashMap<String, Object>();
		dicInfo.put("selectedLanguage", lang);
		dicInfo.put("selectedAudios", EnumTeacherType.TESTS);
		itemsEnglish.add(new InfluxAudioBookMenuItem(getString(R.string.label_item_audio_tests), R.drawable.icon_menu_books, Books.class, dicInfo));

		listMenuGroups.put(menu, itemsEnglish);

		List<InfluxAudioBookMenuItem> itemsSpanish = new ArrayList<InfluxAudioBookMenuItem>();
		lang = EnumLanguages.SPANISH;
		menu = new InfluxAudioBookMenuItem(getString(R.string.label_item_spanish), R.drawable.icon_flag_espanish, null);

		listMenu.add(menu);
		listMenuGroups.put(listMenu.get(listMenu.size() - 1), null);

		dicInfo = new HashMap<String, Object>();
		dicInfo.put("selectedLanguage", lang);
		dicInfo.put("selectedAudios", EnumTeacherType.STUDENT);
		itemsSpanish.add(new InfluxAudioBookMenuItem(getString(R.string.label_item_audio_graduation), R.drawable.icon_menu_books, Books.class, dicInfo));

		listMenuGroups.put(menu, itemsSpanish);

		dicInfo = new HashMap<String, Object>();
		dicInfo.put("selectedLanguage", lang);
		dicInfo.put("selectedAudios", EnumTeacherType.TEACHER);
		itemsSpanish.add(new InfluxAudioBookMenuItem(getString(R.string.label_item_audio_professor), R.drawable.icon_menu_books, Books.class, dicInfo));

		listMenuGroups.put(menu, itemsSpanish);

		dicInfo = new HashMap<String, Object>();
		dicInfo.put("selectedLanguage", lang);
		dicInfo.put("selectedAudios", EnumTeacherType.TESTS);
		itemsSpanish.add(new InfluxAudioBookMenuItem(getString(R.string.label_item_audio_tests), R.drawable.icon_menu_books, Books.class, dicInfo));

		listMenuGroups.put(menu, itemsSpanish);
	}

	/**
	 * Study hall users get the student menu, but without the franchise text that initData sets
	 * only for STUDENT.
	 */
	private void buildStudyHallMenu() {
		buildStudentMenu();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {

	}

	/**
	 * childPosition -1 means the group itself was clicked. For example, a teacher tapping Spanish
	 * then tests gives group 1, child 2; the language becomes SPANISH, the library becomes TESTS,
	 * and the item is passed to openContentMenu.
	 */
	private void actionSelectedMenu(int groupPosition, int childPosition) {
		// Selections are ignored while personalize is true.
		if (personalize) {
			return;
		}

		if (menuBehaviour != null) {
			InfluxAudioBookMenuItem item = null;
			if (childPosition == -1) {
				item = listMenu.get(groupPosition);
				// A group with no fragment class is the logout entry: it asks for confirmation
				// instead of opening content.
				if (item.getFragmentClass() == null) {
					actionLogoff();
					return;
				}
			} else {
				item = listMenuGroups.get(listMenu.get(groupPosition)).get(childPosition);
			}

			if (item != null) {
				if (item.getDicInfo() != null) {
					if (item.getDicInfo().containsKey("selectedLanguage")) {
						// The casts expect the enum values set by the build methods; a value of
						// another type under these keys would throw ClassCastException.
						EnumLanguages lang = (EnumLanguages) item.getDicInfo().get("selectedLanguage");
						InfluxAudioBookApplication.getUserManager().setSelectedLanguage(lang);
					}
					if (item.getDicInfo().containsKey("selectedAudios")) {
						EnumTeacherType enumTeacherType = (EnumTeacherType) item.getDicInfo().get("selectedAudios");
						InfluxAudioBookApplication.getUserManager().setSelectedLibrary(enumTeacherType);
					}
				}
				// The user manager is updated before the content opens, so the opened screen can
				// read the chosen language and library.
				menuBehaviour.openContentMenu(item);
			}
		}
	}

	/**
	 * Only the positive button logs off; the negative button just dismisses the dialog.
	 */
	private void actionLogoff() {
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.label_attention);
		builder.setMessage(R.string.message_confirmation_logoff);
		builder.setPositiveButton(R.string.label_yes, new android.content.DialogInterface.OnClickListener() {

			public void onClick(android.content.DialogInterface dialog, int which) {
				actionLogooffAux();
				dialog.dismiss();
			}
		});

		builder.setNegativeButton(R.string.label_no, new android.content.DialogInterface.OnClickListener() {
			public void onClick(android.content.DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * Logoff itself is left to the host activity; without MenuBehaviour this does nothing.
	 */
	private void actionLogooffAux() {
		if (menuBehaviour != null) {
			menuBehaviour.logOff();
		}
	}

	private void closeMenu() {
		if (menuBehaviour != null) {
			menuBehaviour.closeMenu();
		}
	}

	/**
	 * Posts the logoff notice on the app's notification channel through BaseFragment's
	 * notificationCenter.
	 */
	private void notifyLogoff() {
		notificationCenter(InfluxAudioBookConstants.NOTIFICATION_CENTER_INFLUXAUDIOBOOK, InfluxAudioBookConstants.NOTIFY_LOGOFF);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

}
