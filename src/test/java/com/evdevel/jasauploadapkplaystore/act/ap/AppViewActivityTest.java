package com.evdevel.jasauploadapkplaystore.act.ap;

import com.evdevel.jasauploadapkplaystore.AppTest;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class AppViewActivityTest extends AppTest {

    @Test
    public void startShowsTheSeededHomeWithTitleAndFirstTab() throws Exception {
        row("apps", "uid", "app-jasa").put("search_bar_flag", 0);
        phone.launch();
        String screen = screen();
        assertTrue(screen, screen.startsWith("== AppViewActivity"));
        assertTrue(screen, screen.contains("\nJasa\n"));
        assertTrue(screen, screen.contains("Beranda\nSelamat datang di Jasa"));
    }
}
